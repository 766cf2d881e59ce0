/*
 * Carries one command request: the class and jar to run, its arguments and a kill timeout in
 * milliseconds, plus a send time set at construction, and receive time and source socket fields
 * left null.
 */
package com.jalrolix.bi.spark.ext.impl

import java.net.Socket
import java.util.{Calendar, Date}

class SparkCommandEnvelope extends Serializable {
  var className: String = ""
  var jarFile: String = ""
  var args: Array[String] = null
  /**
    * Thoi gian qua trinh thuc thi se bi kill di
    */
  var processTimeout = 1200000 // default 20m
  var sentTime = Calendar.getInstance().getTime
  var receivedTime: Date = null
  var referer: Socket = null

  def this(_className: String, _jarFile: String, _args: Array[String]) {
    this()
    className = _className
    jarFile = _jarFile
    args = _args
  }

  def this(className: String, jarFile: String, args: Array[String], _ptimeout: Int) {
    this(className, jarFile, args)
    processTimeout = _ptimeout
  }
}
