Not signed: only the holder of the key in Crypto can sign
