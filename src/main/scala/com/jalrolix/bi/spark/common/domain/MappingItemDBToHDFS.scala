/*
 * Keeps a table-to-file mapping's settings in mutable fields of a Serializable class, defaulted by
 * the no-arg constructor.
 */
package com.jalrolix.bi.spark.common.domain

class MappingItemDBToHDFS extends Serializable{
  var srcTable : String = ""
  var destFile : String = ""
  var whereClause : String = ""
  /**
   * Null unless an auxiliary constructor or a caller assigns it.
   */
  var fields : scala.collection.mutable.ArrayBuffer[String] = null
  var fetchSize : Int = 20000
  var partition: Int = 2

  /**
   * Leaves fetchSize at its default of 20000 and partition at 2.
   */
  def this(src: String, dst: String, condition: String, mps: scala.collection.mutable.ArrayBuffer[String]) = {
    this()
    srcTable = src
    destFile = dst
    whereClause = condition
    fields = mps
  }

  def this(src: String, dst: String, condition: String, fSize: Int, pnum: Int, mps: scala.collection.mutable.ArrayBuffer[String]) = {
    this()
    srcTable = src
    destFile = dst
    whereClause = condition
    partition = pnum
    fetchSize = fSize
    fields = mps
  }
}
