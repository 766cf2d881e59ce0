/*
 * Sends a command envelope to a listening JVM and returns its reply. publish connects to
 * dstHost:dstPort within timeout milliseconds, writes the envelope by Java serialization, flushes,
 * then blocks for one text line; writer, reader and socket are closed in finally whatever the
 * outcome.
 */
package com.jalrolix.bi.spark.ext.impl

import org.apache.log4j.Logger

import java.io.{BufferedReader, InputStreamReader, ObjectOutputStream}
import java.net.{InetSocketAddress, Socket}

class SparkCommandPublisher {
  val logger = Logger.getLogger(getClass.getName)
  /**
    * Jvm gửi lệnh đến
    */
  var dstHost = "localhost"
  /**
    * Port của jvm nhận lệnh
    */
  var dstPort = 9898
  /**
    * Thời gian timeout
    */
  var timeout = 60000

  def publish(cmdEnve: SparkCommandEnvelope): String = {
    var responseStr: String = ""
    if (cmdEnve == null) {
      responseStr = "SparkClientCmdSender says cmd enve has not been set yet"
    } else {
      var server: Socket = null
      var writer: ObjectOutputStream = null
      var reader: BufferedReader = null
      try {
        val isa = new InetSocketAddress(dstHost, dstPort)
        server = new Socket()
        // timeout limits only the connect; no read timeout is set, so readLine can wait
        // indefinitely.
        server.connect(isa, timeout)
        writer = new ObjectOutputStream(server.getOutputStream)
        reader = new BufferedReader(new InputStreamReader(server.getInputStream))
        writer.writeObject(cmdEnve)
        writer.flush()
        // Null if the peer closes before sending a line.
        responseStr = reader.readLine()
      }
      catch {
        case t: Throwable =>
          logger.error("Error in SparkCommandPlublisher: ", t)
          t.printStackTrace()
          throw t
      }
      finally {
        if (writer != null) writer.close()
        if (reader != null) reader.close()
        if (server != null) server.close()
      }
    }
    responseStr
  }
}
