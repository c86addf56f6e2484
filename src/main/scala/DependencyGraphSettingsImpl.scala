/*
 * Adds the sbt-dependency-graph plugin to the build as a plugin dependency.
 */
import sbt._

object DependencyGraphSettingsImpl {
  def settings =
    addSbtPlugin("net.virtual-void" % "sbt-dependency-graph" % "0.6.0")
}
