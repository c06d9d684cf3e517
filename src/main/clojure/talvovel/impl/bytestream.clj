(ns talvovel.impl.bytestream
  "Functions behind the class talvovel.impl.bytestream, which calls -name for
  each method name and falls back to BytesOutputStream where none is bound.")
