/*
 * Copies database query results into HDFS text files. Each argument from index 2 on describes one
 * table as comma-separated items: a header "partition|table|file|fetchSize", then a where clause,
 * then column names. All tables share one pooled connection and statement. Each table's rows
 * become pipe-joined lines, the old target is deleted, and the lines are saved. A failure on any
 * table is logged and rethrown, which skips the remaining tables, and the finally block closes the
 * JDBC resources.
 */
package com.jalrolix.bi.spark.util.command

import java.sql.{Connection, ResultSet, Statement}

import com.jalrolix.bi.exportdb.agent.PoolAgent
import com.jalrolix.bi.spark.common.domain.MappingItemDBToHDFS
import com.jalrolix.bi.spark.ext.api.{HadoopClient, SparkCommand}
import org.apache.log4j.Logger
import org.apache.spark.SparkContext

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

object RDBMSToHDFSCmd extends SparkCommand {

  override val logger: Logger = Logger.getLogger(getClass.getName)

  val logPrefix: String = "[RDBMS -> HDFS Cmd] >"

  override def exec(sc: SparkContext, args: Array[String], um: mutable.HashMap[String, Object]): Unit = {
    sessionName = args(0)
    hdfsPrefix = args(1)
    // If no hadoopClient entry exists, the placeholder Object fails this cast with a
    // ClassCastException.
    val hadoopClient = um.getOrElse("hadoopClient", new Object()).asInstanceOf[HadoopClient]
    val mappingArr = new ArrayBuffer[MappingItemDBToHDFS]()
    for(i <- mappingStartIndex until args.length) {
      if(null != args(i) && args(i).length > 0){
        // For example, "4|orders|/out/orders|500,WHERE id>0,id,name" gives 4 partitions, table
        // orders, file /out/orders, fetch size 500, where clause "WHERE id>0" and fields id and
        // name. Because items are split on commas, the where clause cannot itself contain a comma.
        val metadataArr = args(i).split(mappingItemSep)
        val headerArr = metadataArr(0).split(indexNameSep)
        val partition = headerArr(0).toInt
        val srcTable = headerArr(1)
        val dstFile = headerArr(2)
        val fetchSize = headerArr(3).toInt
        val whereClause = metadataArr(1)
        val fields = new ArrayBuffer[String]()
        for(j <- 2 until metadataArr.length) fields += metadataArr(j)
        mappingArr +=
          new MappingItemDBToHDFS(
            srcTable, dstFile, whereClause, fetchSize, partition, fields)
      }
    }

    var connection: Connection = null
    var statement: Statement = null
    var resultSet: ResultSet = null
    try {
      connection = PoolAgent.checkoutDBConnection(sessionName)
      statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)

      for (mappingItem <- mappingArr) {
        try{
          logger.info(s"$logPrefix mappingArr.for mappingItem: ${mappingItem.srcTable} -> ${mappingItem.destFile}")
          resultSet = statement.executeQuery(s"SELECT ${mappingItem.fields.mkString(mappingItemSep)} FROM ${mappingItem.srcTable} ${mappingItem.whereClause}")
          resultSet.setFetchSize(mappingItem.fetchSize)
          val lines = new ArrayBuffer[String]()

          // Each row becomes one line: id 7 and name Ann give "7|Ann". A SQL null becomes the text
          // "null".
          while (resultSet.next()) {
            var line = ""
            line = line + resultSet.getString(mappingItem.fields(0))
            val fieldsLen = mappingItem.fields.length
            for (k <- 1 until fieldsLen) {
              line += valueSep + resultSet.getString(mappingItem.fields(k))
            }
            lines += line
          }

          // delete before save
          val fullpathDestFile = hdfsPrefix + mappingItem.destFile
          // Delete errors are ignored, so a missing target does not stop the write. The delete is
          // still needed because saveAsTextFile fails when the path already exists.
          try {
            hadoopClient.delete(fullpathDestFile)
          } catch {
            case t: Throwable =>
          }
          // An empty result writes nothing, so the target path stays absent after the delete.
          if(lines.length>0)
            sc.parallelize(lines, mappingItem.partition).saveAsTextFile(fullpathDestFile)

        } catch {
          case t: Throwable =>
            logger.error(s"$logPrefix Co loi khi duyet RDBMS -> HDFS: ${mappingItem.srcTable} ${mappingItem.destFile}", t)
            t.printStackTrace()
            throw t
        }
      }
    } finally {
      if (resultSet != null) {
        resultSet.close()
      }
      if (statement != null) {
        statement.cancel()
        statement.clearBatch()
        statement.close()
      }
      if (connection != null) {
        connection.close()
      }
    }
  }

  var sessionName = ""
  var hdfsPrefix=""
  val mappingStartIndex = 2
  val mappingItemSep = ","
  val indexNameSep = "\\|"
  val valueSep = "|"

}
