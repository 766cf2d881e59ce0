/*
 * Holds one mapping's settings in mutable fields of a Serializable class. The no-arg constructor
 * supplies the defaults, and each auxiliary constructor calls it first and then overwrites the
 * fields it is given.
 */
package com.jalrolix.bi.spark.common.domain

import scala.collection.mutable

class MappingItem extends Serializable{
  var srcFile : String = ""
  var destTable : String = ""
  var needToTruncate : String = ""
  var preparedStatementSql : String = ""
  /**
   * Stays null after the no-arg constructor, so it must be assigned before any lookup.
   */
  var fieldMappings : mutable.HashMap[String, (Int, Int, Int)] = null
  var batchSize : Int = 20000
  var partition: Int = 2

  /**
   * Leaves batchSize at its default of 20000 and partition at 2.
   */
  def this(src: String, dst: String, trunc: String, pstmtSql: String, mps: mutable.HashMap[String, (Int, Int, Int)]) = {
    this()
    srcFile = src
    destTable = dst
    needToTruncate = trunc
    preparedStatementSql = pstmtSql
    fieldMappings = mps
  }

  def this(src: String, dst: String, trunc: String, pstmtSql: String, bSize: Int, pnum: Int, mps: mutable.HashMap[String, (Int, Int, Int)]) = {
    this()
    srcFile = src
    destTable = dst
    needToTruncate = trunc
    preparedStatementSql = pstmtSql
    partition = pnum
    batchSize = bSize
    fieldMappings = mps
  }
}
