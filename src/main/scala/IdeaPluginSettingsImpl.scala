/*
 * Adds the sbt-idea plugin to the build as a plugin dependency.
 */
import sbt._

object IdeaPluginSettingsImpl {
  def settings =
    addSbtPlugin("com.github.mpeltonen" % "sbt-idea" % "1.0.0")
}
