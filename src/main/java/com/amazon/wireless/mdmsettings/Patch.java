/*
 * Turns a JSON patch document into an immutable carrier, version and list of NvCommand objects.
 * Both create overloads only parse the raw JSON into a tree and hand it to createInternal, which
 * validates the fields and builds every command. Any parse or validation failure is logged and
 * yields null rather than an exception, so callers must null-check the result. Commands are kept
 * privately, and commands() hands out fresh copies on every call.
 */
package com.amazon.wireless.mdmsettings;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Patch {

   private static final String LOG_TAG = "MdmSettings-Patch";

   private static final String FIELD_CARRIER = "carrier";
   private static final String FIELD_VERSION = "version";
   private static final String FIELD_SETTINGS = "settings";

   private final String mCarrier;
   private final int mVersion;
   private final List <NvCommand> mCommands;

   private Patch(String carrier, int version, List<NvCommand> commands) {
      mCarrier = carrier;
      mVersion = version;
      mCommands = commands;
   }

   /**
    * A malformed JSON body or a read error is logged and produces null.
    */
   public static Patch create(byte[] in) {
      ObjectMapper objectMapper = new ObjectMapper();
      JsonNode parent = null;

      try {
         parent = objectMapper.readTree(in);
      } catch (JsonProcessingException e) {
         Common.logw(LOG_TAG, "JsonProcessingException encountered: " + e.getMessage());
         return null;
      } catch (IOException e) {
         Common.logw(LOG_TAG, "IOException encountered: " + e.getMessage());
         return null;
      }

      return createInternal(parent);
   }

   /**
    * A null stream throws, while unreadable or malformed content returns null.
    */
   public static Patch create(InputStream is) {
      if (is == null) {
         throw new NullPointerException("is cannot be null!");
      }

      ObjectMapper objectMapper = new ObjectMapper();
      JsonNode parent = null;

      try {
         parent = objectMapper.readTree(is);
      } catch (JsonProcessingException e) {
         Common.logw(LOG_TAG, "JsonProcessingException encountered: " + e.getMessage());
         return null;
      } catch (IOException e) {
         Common.logw(LOG_TAG, "IOException encountered: " + e.getMessage());
         return null;
      }

      return createInternal(parent);
   }

   private static Patch createInternal(JsonNode parent) {
      // The carrier text is taken as-is with no validation.
      String carrier = parent.path(FIELD_CARRIER).asText();

      int version;
      try {
         // Reading the node as text accepts both a JSON number and a numeric string, so 3 and "3"
         // both give 3. A missing field or text such as "v3" fails the parse and rejects the whole
         // patch.
         version = Integer.parseInt(parent.path(FIELD_VERSION).asText());
      } catch (NumberFormatException e) {
         Common.loge(LOG_TAG, "Exception encountered while parsing version: " + e.getStackTrace());
         return null;
      }

      List <NvCommand> commands = new ArrayList<>();

      JsonNode settings = parent.path(FIELD_SETTINGS);

      // A missing or non-array settings node rejects the patch, while an empty array yields a
      // valid patch with no commands.
      if (settings.isArray()) {
         for (final JsonNode settingsEntry : settings) {
            String nvCommandStr = settingsEntry.asText();
            NvCommand command = NvCommand.create(nvCommandStr);
            // One unparseable entry discards the whole patch, so a partially built command list is
            // never returned.
            if (command == null) {
               Common.loge(LOG_TAG, "Failed to create NvCommand: " + nvCommandStr);
               return null;
            }
            commands.add(command);
         }

         return new Patch(carrier, version, commands);
      } else {
         Common.loge(LOG_TAG, "Parser error: expected array for node \"settings\"");
         return null;
      }
   }

   public String carrier() {
      return mCarrier;
   }

   public int version() {
      return mVersion;
   }

   public List<NvCommand> commands() {
      // Return copies so callers cannot modify the stored commands
      List<NvCommand> commandCopy = new ArrayList<>();
      for (NvCommand c : mCommands) {
         commandCopy.add(c.copy());
      }

      return commandCopy;
   }

}
