/*
 * Parses one text line into a command that writes an NV item, writes an EFS item or data file, or
 * removes an EFS file, and describes it back as short text. create splits the line on whitespace,
 * picks the operation from the first token in either case and checks the token count for that
 * operation. It decodes the item number with decodeValue and the comma-separated bytes with
 * decodeValues. Every parse failure yields null rather than an exception, except a null line.
 * toString reports the value length rather than the bytes.
 */
package com.amazon.wireless.mdmsettings;

import android.util.Log;

import java.nio.ByteBuffer;

public class NvCommand {
    private final static String LOG_TAG = "MdmSettings-NvCommand";
    private final static String TYPE_WRITE_NV_ITEM = "N";
    private final static String TYPE_WRITE_ITEM_FILE = "E";
    private final static String TYPE_WRITE_DATA_FILE = "D";
    private final static String TYPE_REMOVE_EFS_FILE = "R";

    enum Operation {
        WRITE_NV_ITEM,
        WRITE_ITEM_FILE,
        WRITE_DATA_FILE,
        REMOVE_EFS_FILE,
    }
    /**
     * Only the fields that fit the operation are set: mItem for NV writes, mPath for file
     * operations and mValue for all three writes.
     */
    private final Operation mOperation;
    private final Integer mItem;
    private final String mPath;
    private final byte [] mValue;

    /**
     * Copies field by field, so the copy shares the same value array as the original.
     */
    private NvCommand(NvCommand other) {
        mOperation = other.mOperation;
        mItem = other.mItem;
        mPath = other.mPath;
        mValue = other.mValue;
    }

    private NvCommand(Operation op, Integer item, String path, byte [] value) {
        mOperation = op;
        mItem = item;
        mPath = path;
        mValue = value;
    }

    public NvCommand copy() {
        return new NvCommand(this);
    }

    /**
     * Example: "n 0x1A 1,0xff" gives WRITE_NV_ITEM with item 26 and bytes 0x01 0xFF; "r /a/b"
     * gives REMOVE_EFS_FILE; "E /a/b" without a value fails the count check, is logged and returns
     * null.
     */
    public static NvCommand create(String line) {
        NvCommand command = null;

        if (line == null) {
            throw new NullPointerException("line cannot be null!");
        }

        // A line made only of whitespace splits into no tokens and returns null without logging;
        // leading whitespace produces an empty first token that matches no operation.
        String [] args = line.split("\\s+");

        if (args.length == 0) {
            return command;
        }

        String op = args[0];
        if (op.equalsIgnoreCase(TYPE_WRITE_NV_ITEM) && (args.length == 3)) {
            Integer nvItem = decodeValue(args[1]);
            byte [] values = decodeValues(args[2]);

            if ((nvItem != null) && (values != null)) {
                command = new NvCommand(Operation.WRITE_NV_ITEM, nvItem, null, values);
            }
        } else if (op.equalsIgnoreCase(TYPE_WRITE_ITEM_FILE) && (args.length == 3)) {
            String path = args[1];
            byte [] values = decodeValues(args[2]);
            if (values != null) {
                command = new NvCommand(Operation.WRITE_ITEM_FILE, null, path, values);
            }
        } else if (op.equalsIgnoreCase(TYPE_WRITE_DATA_FILE) && (args.length == 3)) {
            String path = args[1];
            byte [] values = decodeValues(args[2]);
            if (values != null) {
                command = new NvCommand(Operation.WRITE_DATA_FILE, null, path, values);
            }
        } else if (op.equalsIgnoreCase(TYPE_REMOVE_EFS_FILE) && (args.length == 2)) {
            String path = args[1];
            command = new NvCommand(Operation.REMOVE_EFS_FILE, null, path, null);
        } else {
            Common.loge(LOG_TAG, "Failed to parse command:\n" + line);
        }

        return command;
    }

    public Operation operation() { return mOperation; }
    public Integer item() { return mItem; }
    public String path() { return mPath; }
    public byte [] value() { return mValue; }

    /**
     * Integer.decode accepts decimal, 0x or # hex and leading-zero octal, so 0x10, #10 and 020 all
     * give 16; values outside 0 to 0xFFFF, or text that does not parse, return null.
     */
    private static Integer decodeValue(String valStr) {
        Integer integer;
        try {
            integer = Integer.decode(valStr);
            if ((integer < 0) || (integer > 0xFFFF)) {
                Common.loge(LOG_TAG, "Invalid NV item number: " + integer);
                integer = null;
            }
        } catch (NumberFormatException e) {
            integer = null;
        }
        return integer;
    }

    private static byte [] decodeValues(String line) {
        byte [] bs = null;
        // Bytes are separated only by commas, with no spaces, since the line was already split on
        // whitespace; a value made only of commas splits into no elements and takes the
        // zero-length branch.
        String [] vals = line.split(",");
        if (vals.length == 0) {
            Common.loge(LOG_TAG, "Value has 0 length");
        } else {
            // One byte per element, so the buffer is exactly full once every element decodes.
            ByteBuffer bb = ByteBuffer.allocate(vals.length);

            try {
                for (String s: vals) {
                    int val = Integer.decode(s);
                    // Each element must fit an unsigned byte, so 255 is stored as (byte) -1; a
                    // single bad element rejects the whole value.
                    if ((val >= 0) && (val <= 0xFF)) {
                        bb.put((byte) val);
                    } else {
                       Common.loge(LOG_TAG, "value out of range: " + val);
                       return bs;
                    }
                }
            } catch (NumberFormatException e) {
                Common.loge(LOG_TAG, "Failed to decode NV value: \n" + Log.getStackTraceString(e));
                return bs;
            }

            bs = bb.array();
        }

        return bs;
    }

    @Override
    public String toString() {
        String s;

        switch (mOperation) {
            case WRITE_NV_ITEM:
                // The lowercase letters are for display only; create matches the operation letters
                // in either case.
                s = "n " + mItem + " val_len=" + mValue.length;
                break;
            case WRITE_ITEM_FILE:
                s = "e " + mPath + " val_len=" + mValue.length;
                break;
            case WRITE_DATA_FILE:
                s = "d " + mPath + " val_len=" + mValue.length;
                break;
            case REMOVE_EFS_FILE:
                s = "r " + mPath;
                break;
            default:
                s = "unrecognized op type";
                break;
        }

        return s;
    }
}
