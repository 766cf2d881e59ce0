/*
 * serve runs the whole server. It reads settings from the arguments or the environment and builds
 * one SparkContext with its SparkSession, SQLContext and HiveContext. It then starts
 * maxRunningJobs workers and accepts connections on its own thread until a stop envelope comes.
 * The accept thread only reads envelopes and puts them on commandQueue. The workers take them and
 * run them through runCommand, sharing the contexts and um, which are set before any worker
 * starts. Subclasses fill in prepareListening, processAfterEnqueue and processFinally, which run
 * before, during and after the accept loop.
 */
package com.jalrolix.bi.spark.ext.impl

import java.io.{ObjectInputStream, PrintWriter}
import java.net.{InetAddress, ServerSocket, URL, URLClassLoader}
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.{AtomicBoolean, AtomicInteger}

import com.jalrolix.bi.spark.ext.api.SparkCommand
import com.jalrolix.bi.spark.ext.util.HadoopClientImpl
import org.apache.log4j.Logger
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.sql.{SQLContext, SparkSession}
import org.apache.spark.{SparkConf, SparkContext}

import scala.collection.mutable

/**
 * Listens on a socket, takes one serialized SparkCommandEnvelope a connection, runs the named
 * SparkCommand on this JVM's SparkContext and answers one line: OK, ERROR or TIMEOUT.
 */
abstract class SparkServer {
  val logger: Logger = Logger.getLogger(this.getClass.getName)
  val logPrefix = "[SparkServer] >"
  /** className of the envelope that stops the server */
  val stopClassName = "SparkServer.STOP"
  /**
   * The order matters: processArguments reads these names from args(6) to args(11) in turn, and
   * processSystemEnvVariables looks each one up upper-cased with dots turned to underscores, e.g.
   * SPARK_EXECUTOR_MEMORY.
   */
  val sparkSettingNames = Seq("spark.executor.memory", "spark.executor.cores", "spark.executor.instances",
    "spark.cores.max", "spark.scheduler.mode", "spark.local.dir")

  var mode = "local[2]"
  var UIMonitorPort = "4040"
  var listeningPort = 9898
  var hdfsPath = ""
  var appName = "SparkServer"
  var maxRunningJobs = 2
  val sparkSettings: mutable.LinkedHashMap[String, String] = mutable.LinkedHashMap()

  val commandQueue = new LinkedBlockingQueue[SparkCommandEnvelope]()
  val runningJobCounter = new AtomicInteger(0)
  /**
   * Only the stop envelope clears this flag, and the loop tests it only after each accepted
   * connection, because accept blocks until one arrives.
   */
  val isAlive = new AtomicBoolean(true)

  var sc: SparkContext = null
  var sqlContext: SQLContext = null
  var hiveContext: HiveContext = null
  var sparkSession: SparkSession = null
  val um: mutable.HashMap[String, AnyRef] = mutable.HashMap()
  var serverSocket: ServerSocket = null

  def prepareListening: Unit

  def processAfterEnqueue: Unit

  def processFinally: Unit

  def getFToday: String = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime)

  def processArguments(args: Array[String]): Unit = {
    // Empty args throw here. With three args the environment is read first, so the ports given as
    // arguments win over SPARK_SERVER_PORT.
    mode = args(0)
    if (args.length == 3) {
      processSystemEnvVariables
      UIMonitorPort = args(1)
      listeningPort = args(2).toInt
    } else if (args.length >= 12) {
      UIMonitorPort = args(1)
      listeningPort = args(2).toInt
      hdfsPath = args(3)
      appName = args(4)
      maxRunningJobs = args(5).toInt
      // i runs from 0 to 5, so args(6) to args(11) are read; later args are ignored, and an empty
      // one leaves its setting unset.
      for (i <- sparkSettingNames.indices) setSparkSetting(sparkSettingNames(i), args(6 + i))
    }
  }

  def processSystemEnvVariables: Unit = {
    sys.env.get("SPARK_SERVER_PORT").foreach(v => listeningPort = v.toInt)
    sys.env.get("HDFS_PATH").foreach(hdfsPath = _)
    sys.env.get("SPARK_APP_NAME").foreach(appName = _)
    sys.env.get("MAX_RUNNING_JOBS").foreach(v => maxRunningJobs = v.toInt)
    for (name <- sparkSettingNames) sys.env.get(name.toUpperCase.replace('.', '_')).foreach(setSparkSetting(name, _))
  }

  def setSparkSetting(name: String, value: String): Unit = if (value != null && value.nonEmpty) sparkSettings(name) = value

  def serve(args: Array[String]): Unit = {
    processArguments(args)
    val conf = new SparkConf().setMaster(mode).setAppName(appName).set("spark.ui.port", UIMonitorPort).setAll(sparkSettings)
    sc = new SparkContext(conf)
    // Built after sc, so getOrCreate reuses that running context instead of starting a second one.
    sparkSession = SparkSession.builder.config(conf).getOrCreate()
    sqlContext = sparkSession.sqlContext
    hiveContext = new HiveContext(sc)
    um("hadoopClient") = new HadoopClientImpl(hdfsPath)
    var stopRequested = false
    try {
      prepareListening
      // One daemon worker per allowed job caps how many commands run at once; with zero or less
      // nothing takes from the queue.
      for (i <- 1 to maxRunningJobs) {
        val worker = new Thread(s"SparkServer-worker-$i") {
          override def run(): Unit = while (true) runCommand(commandQueue.take())
        }
        worker.setDaemon(true)
        worker.start()
      }
      // bound where Spark binds (SPARK_LOCAL_IP), or on every interface when it is unset
      serverSocket = new ServerSocket(listeningPort, 50, sys.env.get("SPARK_LOCAL_IP").map(InetAddress.getByName).orNull)
      logger.info(s"$logPrefix listening on port $listeningPort @$getFToday")
      while (isAlive.get) {
        // Each connection carries exactly one envelope. A failed read or cast leaves the loop
        // through finally, which stops Spark but does not exit the JVM.
        val socket = serverSocket.accept()
        val cmdEnve = new ObjectInputStream(socket.getInputStream).readObject().asInstanceOf[SparkCommandEnvelope]
        cmdEnve.receivedTime = Calendar.getInstance().getTime
        cmdEnve.referer = socket
        if (cmdEnve.className == stopClassName) {
          // The stop envelope is answered at once on this thread, and envelopes still in the queue
          // are not waited for.
          answer(cmdEnve, s"OK stopping SparkServer on port $listeningPort")
          isAlive.set(false)
          stopRequested = true
        } else {
          commandQueue.put(cmdEnve)
          processAfterEnqueue
        }
      }
    } finally {
      if (serverSocket != null) serverSocket.close()
      processFinally
      sc.stop()
    }
    // SparkServerHA's heartbeat thread would keep the JVM, and so its znode, alive
    if (stopRequested) System.exit(0)
  }

  def runCommand(cmdEnve: SparkCommandEnvelope): Unit = {
    runningJobCounter.incrementAndGet()
    val startTime = System.currentTimeMillis()
    var error: Throwable = null
    val jobGroup = s"${cmdEnve.className}-$startTime"
    try {
      // No jar gives an empty URL list, so the class must be on the server's own classpath; a
      // malformed jar string throws here and is answered with ERROR.
      val urls = if (cmdEnve.jarFile == null || cmdEnve.jarFile.isEmpty) Array[URL]() else Array(new URL(cmdEnve.jarFile))
      val loader = new URLClassLoader(urls, getClass.getClassLoader)
      if (urls.nonEmpty) sc.addJar(cmdEnve.jarFile)
      val cmd = loadCommand(loader, cmdEnve.className)
      cmd.className = cmdEnve.className
      cmd.jarFile = cmdEnve.jarFile
      val runner = new Thread(s"SparkCommand-$jobGroup") {
        override def run(): Unit = try {
          // The job group is a thread-local property, so it must be set on the runner thread;
          // interruptOnCancel lets cancelJobGroup interrupt the running tasks.
          sc.setJobGroup(jobGroup, cmdEnve.className, interruptOnCancel = true)
          // All three overloads run in turn with the same args, and a throw from one skips the
          // rest.
          cmd.exec(sc, cmdEnve.args, um)
          cmd.exec(sc, sqlContext, hiveContext, cmdEnve.args, um)
          cmd.exec(sparkSession, cmdEnve.args, um)
        } catch {
          case t: Throwable => error = t
        }
      }
      runner.setContextClassLoader(loader)
      runner.start()
      // past processTimeout the run is killed
      runner.join(cmdEnve.processTimeout)
      // With a processTimeout of 0, join waits without limit, so this branch is never taken;
      // otherwise the TIMEOUT reply goes out even if the runner ignores the interrupt.
      if (runner.isAlive) {
        sc.cancelJobGroup(jobGroup)
        runner.interrupt()
        answer(cmdEnve, s"TIMEOUT ${cmdEnve.className} exceeded ${cmdEnve.processTimeout} millis")
      } else if (error != null) {
        throw error
      } else {
        answer(cmdEnve, s"OK ${cmdEnve.className} in ${System.currentTimeMillis() - startTime} millis")
      }
    } catch {
      case t: Throwable =>
        logger.error(s"$logPrefix error in ${cmdEnve.className}", t)
        answer(cmdEnve, s"ERROR ${cmdEnve.className}: $t")
    } finally {
      runningJobCounter.decrementAndGet()
    }
  }

  /** A Scala object is its MODULE$, any other class a new instance */
  def loadCommand(loader: ClassLoader, className: String): SparkCommand =
    try {
      // A Scala object Foo compiles to the class Foo$, whose static field MODULE$ holds its single
      // instance.
      Class.forName(className + "$", true, loader).getField("MODULE$").get(null).asInstanceOf[SparkCommand]
    } catch {
      // Only a missing Foo$ leads to this fallback, and it needs a public no-argument constructor;
      // any failure here ends in an ERROR answer.
      case _: ClassNotFoundException => Class.forName(className, true, loader).newInstance().asInstanceOf[SparkCommand]
    }

  def answer(cmdEnve: SparkCommandEnvelope, line: String): Unit = {
    logger.info(s"$logPrefix $line")
    try {
      val writer = new PrintWriter(cmdEnve.referer.getOutputStream, true)
      writer.println(line.replace('\n', ' '))
    } finally cmdEnve.referer.close()
  }

  def stopSparkServer(): String = {
    // Reads SPARK_SERVER_PORT from the environment, so the stop goes to the port that a server
    // started with the same environment listens on; returns that server's answer line.
    processSystemEnvVariables
    val publisher = new SparkCommandPublisher
    publisher.dstPort = listeningPort
    publisher.publish(new SparkCommandEnvelope(stopClassName, "", Array[String]()))
  }
}
