/*
 * Copies delimited text files from HDFS into database tables with JDBC batch inserts. exec first
 * calls processParameters, which loads a mapping file into mappingFileStore and the JDBC settings
 * into this object's vars. Each remaining argument then becomes a MappingItem holding column
 * bindings and an INSERT statement. For each item, exec optionally truncates the table over a
 * pooled connection, broadcasts the item with the connection settings, and lets processLine write
 * every partition over its own connection. The object vars persist between exec calls, so a loaded
 * mapping is reused unless a reload is requested.
 */
package com.jalrolix.bi.spark.util.command

import java.sql.DriverManager
import java.text.SimpleDateFormat
import java.util

import com.jalrolix.bi.exportdb.agent.PoolAgent
import com.jalrolix.bi.spark.common.domain.MappingItem
import com.jalrolix.bi.spark.ext.api.SparkCommand
import com.jalrolix.bi.spark.util.interpreter.HDFS2DBReader
import org.apache.log4j.Logger
import org.apache.spark.SparkContext
import org.apache.spark.broadcast.Broadcast

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

/**
  * Command Implementation de copy noi dung tu file HDFS vao CSDL.
  */

object HDFSToRDBMSCmd extends SparkCommand {
  override val logger: Logger = Logger.getLogger(this.getClass.getName)
  val logPrefix = "[HDFS -> RDBMS Cmd] >"

  var mappingFile: String = ""
  var reloadMappingFile: String = ""
  var sessionName: String = ""
  var hdfsPrefix: String = ""
  /**
   * Maps each joinId to (column name, 0-based position in the line, type code) tuples, where the
   * code is 1 for double, 2 for date and 0 for string.
   */
  var mappingFileStore: mutable.HashMap[String, ArrayBuffer[(String, Int, Int)]] = mutable.HashMap()
  /**
   * Arguments 0 to 3 are read by processParameters, and mapping item arguments start at this
   * index.
   */
  val mappingStartIndex: Int = 4

  var driverClass: String = ""
  var url: String = ""
  var user: String = ""
  var password: String = ""

  /**
   * These strings are regexes for String.split, so the pipe is escaped to split "a|b" into two
   * fields.
   */
  val mappingItemSep: String = "\\|"
  val valueSep: String = "\\|"

  override def exec(sc: SparkContext, args: Array[String], um: mutable.HashMap[String, AnyRef]): Unit = {
    processParameters(args)

    val mappingArr: ArrayBuffer[MappingItem] = ArrayBuffer()
    val argsLen: Int = args.length

    // Each item argument has the form partition|srcFile|dstTable|truncateFlag|batchSize|joinId,
    // for example "4|in/a.txt|T1|1|500|A"; null or empty arguments are skipped.
    for (i <- mappingStartIndex until argsLen) {
      if (args(i) != null && args(i).length > 0) {
        val metadataArr: Array[String] = args(i).split(mappingItemSep)

        val partition: Int = metadataArr(0).toInt
        val srcFile: String = metadataArr(1)
        val dstTable: String = metadataArr(2)
        val needToTruncate: String = metadataArr(3)
        val bSize: Int = metadataArr(4).toInt
        val joinId: String = metadataArr(5)

        // Throws NoSuchElementException if the joinId has no rows in the mapping file.
        val fieldsByJoinId: ArrayBuffer[(String, Int, Int)] = mappingFileStore.get(joinId).get
        val fieldsByJoinIdLen: Int = fieldsByJoinId.length

        val fieldMapping: mutable.HashMap[String, (Int, Int, Int)] = mutable.HashMap()
        val fieldNameArr: ArrayBuffer[String] = ArrayBuffer()
        val fieldValueArr: ArrayBuffer[String] = ArrayBuffer()
        for (j <- 0 until fieldsByJoinIdLen) {
          val tuple = fieldsByJoinId(j)
          val columnName = tuple._1
          val positionInLine = tuple._2
          val dataType = tuple._3

          // JDBC parameters are 1-based, so the j-th mapping row binds placeholder j+1, which
          // matches its place in the column list below.
          val v = (positionInLine, j + 1, dataType)
          fieldMapping.+=(columnName -> v)
          fieldNameArr.+=(columnName)
          fieldValueArr.+=("?")
        }

        // For columns ID and NAME on table T1 this gives "insert into T1(ID,NAME) values(?,?)".
        val pstmtSql = s"insert into $dstTable(${fieldNameArr.mkString(",")}) values(${fieldValueArr.mkString(",")})"

        mappingArr.+=(
          new MappingItem(
            srcFile,
            dstTable,
            needToTruncate,
            pstmtSql,
            bSize,
            partition,
            fieldMapping
          )
        )
      }
    }

    val mappingArrLen: Int = mappingArr.length
    for (k <- 0 until mappingArrLen) {
      val item = mappingArr(k)

      // The pooled connection serves only the truncate, and it is closed in the finally block
      // after each item.
      val connection = PoolAgent.checkoutDBConnection(sessionName)
      val statement = connection.createStatement()

      try {
        if ("1".equalsIgnoreCase(item.needToTruncate)) {
          statement.executeUpdate("truncate table " + item.destTable)
        }

        logger.info(s"$logPrefix mappingArr.for mappingItem: ${item.srcFile} -> ${item.destTable}")

        // Executors read the item and the JDBC settings from this broadcast rather than from the
        // vars that processParameters set on the driver.
        val itemMetadataBC: Broadcast[(MappingItem, String, String, String, String, String)] = sc.broadcast(
          (
            item,
            valueSep,
            driverClass,
            url,
            user,
            password
          )
        )

        // Runs one processLine call per partition, and the item's partition value is passed as the
        // minimum partition count.
        sc.textFile(path = hdfsPrefix + item.srcFile, minPartitions = item.partition)
          .foreachPartition(processLine(_, itemMetadataBC))
      } catch {
        // The error is logged and rethrown, so items after the failing one are not loaded.
        case e: Throwable =>
          logger.error(s"$logPrefix Co loi khi duyet mappingItem: ${item.srcFile} -> ${item.destTable}", e)
          e.printStackTrace()
          throw e
      } finally {
        if (statement != null) {
          statement.close()
        }

        if (connection != null) {
          connection.close()
        }
      }
    }
  }

  def processParameters(args: Array[String]): Unit = {
    mappingFile = args(0)
    reloadMappingFile = args(1)
    sessionName = args(2)
    hdfsPrefix = args(3)

    // The mapping file is read when the reload flag is "1" or nothing has been loaded yet.
    if ("1".equalsIgnoreCase(reloadMappingFile) || mappingFileStore.size < 1) {
      val reader: HDFS2DBReader = new HDFS2DBReader
      val javaArrayList: util.ArrayList[util.ArrayList[String]] = reader.read(mappingFile).asInstanceOf[util.ArrayList[util.ArrayList[String]]]
      import scala.collection.JavaConverters._

      val mappingRows: mutable.Buffer[util.ArrayList[String]] = javaArrayList.asScala
      // The first row holds the driver class, URL, user and password, and every later row is one
      // column mapping.
      val dataSourceInfo: util.ArrayList[String] = mappingRows(0)
      driverClass = dataSourceInfo.get(0)
      url = dataSourceInfo.get(1)
      user = dataSourceInfo.get(2)
      password = dataSourceInfo.get(3)

      // A new map replaces the old one, so joinIds missing from the reread file are dropped.
      mappingFileStore = mutable.HashMap()
      val mappingLen: Int = mappingRows.length
      for (i <- 1 until mappingLen) {
        val mappingInfo: util.ArrayList[String] = mappingRows(i)
        val joinId: String = mappingInfo.get(0)
        val columnName: String = mappingInfo.get(1)
        val positionInLine: Int = mappingInfo.get(2).toInt

        val dataType: Int =
          mappingInfo.get(3) match {
            case "db" => 1
            case "dt" => 2
            case _ => 0
          }

        val tuple: (String, Int, Int) = (columnName, positionInLine, dataType)
        // Rows that share a joinId are appended in file order, and that order fixes the column
        // order in the INSERT.
        val itemsByJoinId: ArrayBuffer[(String, Int, Int)] = mappingFileStore.getOrElse(joinId, ArrayBuffer[(String, Int, Int)]())
        itemsByJoinId.+=(tuple)
        mappingFileStore.put(joinId, itemsByJoinId)
      }

      logger.info(s"$logPrefix completed reading $mappingFile")
    }
  }

  /**
   * Inserts one partition's lines with its own DriverManager connection and commits every
   * batchSize rows plus a final remainder.
   */
  def processLine(iter: Iterator[String], itemMetadataBC: Broadcast[(MappingItem, String, String, String, String, String)]): Unit = {
    val itemMetadata: (MappingItem, String, String, String, String, String) = itemMetadataBC.value

    val item: MappingItem = itemMetadata._1
    val sep: String = itemMetadata._2
    val driverClass: String = itemMetadata._3
    val url: String = itemMetadata._4
    val user: String = itemMetadata._5
    val password: String = itemMetadata._6

    val bSize: Int = item.batchSize
    val mapping: mutable.HashMap[String, (Int, Int, Int)] = item.fieldMappings

    // Loads the JDBC driver class on the executor before DriverManager is asked for a connection.
    Class.forName(driverClass)
    var connection: java.sql.Connection = null
    var pstmt: java.sql.PreparedStatement = null
    var commitCount: Int = 0

    try {
      connection = DriverManager.getConnection(url, user, password)
      // With autocommit off, rows become visible only at the commits below.
      connection.setAutoCommit(false)
      pstmt = connection.prepareStatement(item.preparedStatementSql)

      // Both formatters are created per partition, so no SimpleDateFormat instance is shared
      // across partitions.
      val dateShortFormatter = new SimpleDateFormat("yyyyMMdd")
      val dateFullFormatter = new SimpleDateFormat("yyyyMMddHHmmss")

      while (iter.hasNext) {
        // String.split drops trailing empty fields, so a line ending in empty columns yields a
        // shorter array, which the bounds check below handles.
        val values: Array[String] = iter.next.split(sep)
        val valuesLen: Int = values.length

        mapping.foreach {
          case (fieldName, fieldIndex) =>
            val fieldIndexInFile: Int = fieldIndex._1
            val fieldIndexInTable: Int = fieldIndex._2
            val fieldDataType: Int = fieldIndex._3

            var fieldValue: String = ""
            // A position past the end of the line leaves the value empty, so the column is bound
            // as NULL.
            if (fieldIndexInFile < valuesLen) {
              fieldValue = values(fieldIndexInFile)
            }
            val fieldValueLen = fieldValue.length

            if (fieldValueLen > 0) {
              fieldDataType match {
                case 1 =>
                  pstmt.setDouble(fieldIndexInTable, fieldValue.toDouble)
                case 2 =>
                  val date =
                    // Only 8-digit (yyyyMMdd) or 14-digit (yyyyMMddHHmmss) values are accepted,
                    // and any other length throws a MatchError.
                    fieldValueLen match {
                      case 8 =>
                        new java.sql.Date(dateShortFormatter.parse(fieldValue).getTime)
                      case 14 =>
                        new java.sql.Date(dateFullFormatter.parse(fieldValue).getTime)
                    }

                  pstmt.setDate(fieldIndexInTable, date)
                case _ =>
                  pstmt.setString(fieldIndexInTable, fieldValue)
              }
            } else {
              fieldDataType match {
                case 1 => pstmt.setNull(fieldIndexInTable, java.sql.Types.DOUBLE)
                case 2 => pstmt.setNull(fieldIndexInTable, java.sql.Types.DATE)
                case _ => pstmt.setNull(fieldIndexInTable, java.sql.Types.VARCHAR)
              }
            }
        }

        pstmt.addBatch()
        commitCount += 1

        // With bSize 500, the batch executes and commits after rows 500, 1000 and so on, and the
        // counter restarts at zero.
        if (commitCount % bSize == 0) {
          pstmt.executeBatch()
          connection.commit()
          commitCount = 0
        }
      }

      // Commit phan con du (< batchSize)
      if (commitCount > 0) {
        pstmt.executeBatch()
        connection.commit()
      }
    } finally {
      // Cleanup runs on both success and error, so a failed partition leaves its uncommitted batch
      // unsent and closes the connection.
      if (pstmt != null) {
        pstmt.cancel()
        pstmt.clearBatch()
        pstmt.close()
      }

      if (connection != null) {
        connection.close()
      }
    }
  }
}
