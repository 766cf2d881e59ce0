package com.jalrolix.bi.exportdb.agent

import java.io.FileInputStream
import java.sql.Connection
import java.util.Properties

import com.zaxxer.hikari.{HikariConfig, HikariDataSource}

import scala.collection.mutable

/**
 * Stand-in for the maker's library of this package: one HikariCP pool per session name, made on
 * first use from <session>.url, <session>.user and <session>.password in the properties file named
 * by the system property poolagent.config (default poolagent.properties in the working directory).
 * Closing a connection gives it back to its pool.
 */
object PoolAgent {
  private val pools = mutable.HashMap[String, HikariDataSource]()

  def checkoutDBConnection(sessionName: String): Connection = synchronized {
    pools.getOrElseUpdate(sessionName, {
      val props = new Properties()
      val in = new FileInputStream(System.getProperty("poolagent.config", "poolagent.properties"))
      try props.load(in) finally in.close()
      val config = new HikariConfig()
      config.setPoolName(sessionName)
      config.setJdbcUrl(props.getProperty(sessionName + ".url"))
      config.setUsername(props.getProperty(sessionName + ".user"))
      config.setPassword(props.getProperty(sessionName + ".password"))
      new HikariDataSource(config)
    }).getConnection
  }
}
