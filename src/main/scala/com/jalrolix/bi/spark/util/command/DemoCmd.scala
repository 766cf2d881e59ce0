/*
 * Runs a small demonstration Spark job: six strings spread over two partitions are prefixed by
 * processLine, collected and logged. An optional first argument sets a sleep in seconds and is
 * appended to the shared abc field, so abc keeps growing across calls. A negative argument throws
 * before any Spark work runs.
 */
package com.jalrolix.bi.spark.util.command

import com.jalrolix.bi.spark.ext.api.SparkCommand
import org.apache.log4j.Logger
import org.apache.spark.SparkContext

import scala.collection.mutable

object DemoCmd extends SparkCommand {

  override val logger: Logger = Logger.getLogger(className)

  val logPrefix: String = "[DemoCmd] >"

  var abc = "var_abc"

  override def exec(sc: SparkContext, args: Array[String], um: mutable.HashMap[String, Object]): Unit = {
    val inputRDD = sc.parallelize(List("1", "2", "3", "4", "5", "6"), 2)
    var sleepTime = 0
    if(args.length > 0){
      val intValue = args(0).toInt
      abc+=s"_$intValue"
      if(intValue<0) {
        logger.error("Exception when intValue <0")
        throw new Exception("Exception thrown by LongH")
      }
      sleepTime = intValue*1000
    }

    // The map is lazy, so processLine runs only at collect, after the sleep.
    val derivedRDD = inputRDD.map(processLine)
    logger.info(s"$logPrefix DemoCmd started sleeping")
    Thread.sleep(sleepTime)
    logger.info(s"$logPrefix DemoCmd wakedup sleeping, $abc")

    derivedRDD.collect().foreach(line => logger.info(s"$logPrefix read in derivedRDD: $line"))
  }

  def processLine(line: String): String = "line__"+line

}
