/*
 * Base class for commands run against Spark: three exec overloads, each taking a context
 * (SparkContext, SQL and Hive contexts, or a SparkSession), the arguments and a shared mutable
 * map, with empty bodies for subclasses to override.
 */
package com.jalrolix.bi.spark.ext.api

import org.apache.log4j.Logger
import org.apache.spark.SparkContext
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.sql.{SQLContext, SparkSession}
import scala.collection.mutable.{HashMap => MHashMap}

class SparkCommand extends Serializable {
  val logger = Logger.getLogger(getClass.getName)
  var className = ""
  var jarFile = ""

  def exec(sc: SparkContext, args: Array[String], um: MHashMap[String, AnyRef]) {

  }

  def exec(sc: SparkContext, sqlContext: SQLContext, hiveContext: HiveContext, args: Array[String], um: MHashMap[String, AnyRef]) {

  }

  def exec(sparkSession: SparkSession, args: Array[String], um: MHashMap[String, AnyRef]) {
  }
}
