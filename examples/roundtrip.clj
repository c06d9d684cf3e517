;; Writes each command-line argument into a bytestream with a FressianWriter,
;; derefs it for the bytes, and reads the values back with a FressianReader.
(import '[talvovel.impl bytestream]
        '[org.fressian FressianReader FressianWriter]
        '[org.fressian.impl ByteBufferInputStream])

(let [bs (bytestream.)]
  (with-open [writer (FressianWriter. bs)]
    (doseq [arg *command-line-args*]
      (.writeObject writer arg)))
  (let [buffer @bs
        reader (FressianReader. (ByteBufferInputStream. buffer))]
    (println (.remaining buffer) "bytes")
    (doseq [_ *command-line-args*]
      (println (.readObject reader)))))
