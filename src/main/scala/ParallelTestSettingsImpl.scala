/*
 * Turns off parallel execution in the Test configuration, so this project's tests run one after
 * another.
 */
import sbt._
import Keys._

object ParallelTestSettingsImpl {
  def settings =
    parallelExecution in Test := false
}
