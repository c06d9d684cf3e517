(ns talvovel.impl.bytestream
  "Functions behind the class talvovel.impl.bytestream, which calls -name for
  each method name and falls back to BytesOutputStream where none is bound."
  (:import [java.nio ByteBuffer]
           [org.fressian.impl BytesOutputStream]))

(defn -deref
  "The bytes written so far: a ByteBuffer over the stream's own buffer, not a copy."
  [^BytesOutputStream this]
  (ByteBuffer/wrap (.internalBuffer this) 0 (.length this)))
