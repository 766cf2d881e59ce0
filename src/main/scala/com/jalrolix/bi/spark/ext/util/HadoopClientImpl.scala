/*
 * Wraps a Hadoop FileSystem for the URI in hdfsPath, plus the local file system, and sends delete,
 * copy and merge calls through them. The one-argument constructor stores the path and connects at
 * once; the no-argument one leaves hdfs null until connect is called. connect builds one
 * Configuration that both file systems share. close releases only the remote file system and nulls
 * it, so later calls fail until connect runs again.
 */
package com.jalrolix.bi.spark.ext.util

import java.io.IOException
import java.net.URI

import com.jalrolix.bi.spark.ext.api.HadoopClient
import org.apache.hadoop.fs.{FileUtil, _}
import org.apache.log4j.Logger

class HadoopClientImpl extends HadoopClient {

  val logger: Logger = Logger.getLogger(this.getClass.getName)
  /* URI of the HDFS file system to connect to */
  var hdfsPath: String = ""
  var hdfs: FileSystem = null
  var hdfsConf: org.apache.hadoop.conf.Configuration = null
  var hdfsLocal : org.apache.hadoop.fs.FileSystem = null

  def this(phdfsPath: String) {
    this()
    this.hdfsPath = phdfsPath
    this.connect
  }

  def connect: Unit = {
    hdfsConf = new org.apache.hadoop.conf.Configuration
    hdfs = org.apache.hadoop.fs.FileSystem.get(new URI(hdfsPath), hdfsConf)
    hdfsLocal = FileSystem.getLocal(hdfsConf)
  }

  def close: Unit = {
    hdfs.close()
    hdfs = null
  }

  override def delete(filePath: String) : Unit = {
    val hdfsFilePath = new org.apache.hadoop.fs.Path(filePath)
    // The delete is recursive, so a directory path removes its whole tree; the boolean result is
    // discarded.
    hdfs.delete(hdfsFilePath, true)
  }

  @throws[IOException]
  override def copyFromLocalToHDFS(srcLocal: String, dstHdfs: String, delSrc: Boolean, overwrite: Boolean) : Unit = {
    val srcPath = new Path(srcLocal)
    val dstPath = new Path(dstHdfs)
    hdfs.copyFromLocalFile(delSrc, overwrite, srcPath, dstPath)
  }

  @throws[IOException]
  override def copyFromHDFSToLocal(srcHDFS: String, dstLocal: String, delSrc: Boolean) : Unit = {
    val srcPath = new Path(srcHDFS)
    val dstPath = new Path(dstLocal)
    hdfs.copyToLocalFile(delSrc, srcPath, dstPath)
  }

  override def copyMergeToLocal(srcHDFS: String, dstLocal: String, delSrc: Boolean) : Unit = {
    val srcPath = new Path(srcHDFS)
    val dstPath = new Path(dstLocal)
    // Joins the files under srcPath on the remote system into a single local file at dstPath, with
    // an empty string added between them.
    FileUtil.copyMerge(hdfs, srcPath, hdfsLocal, dstPath, delSrc, hdfsConf, "")
  }
}
