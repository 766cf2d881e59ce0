/*
 * Abstract file operations for subclasses: delete a path, copy between local disk and HDFS either
 * way, and merge-copy to local.
 */
package com.jalrolix.bi.spark.ext.api

import java.io.IOException

abstract class HadoopClient {

  def delete(filePath: String)

  @throws(classOf[IOException])
  def copyFromLocalToHDFS(src: String, dst: String, delSrc: Boolean, overwrite: Boolean)

  @throws(classOf[IOException])
  def copyFromHDFSToLocal(src: String, dst: String, delSrc: Boolean)

  def copyMergeToLocal(src: String, dst: String, delSrc: Boolean)
}
