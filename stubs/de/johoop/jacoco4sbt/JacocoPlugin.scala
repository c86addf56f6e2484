// Stand-in for the sbt JaCoCo plugin (no registry here serves it): its settings put the JaCoCo
// agent among the test dependencies.
package de.johoop.jacoco4sbt

import sbt._
import Keys._

object JacocoPlugin {
  object jacoco {
    val settings: Seq[Setting[_]] = Seq(libraryDependencies += "org.jacoco" % "org.jacoco.agent" % "0.8.12" % Test)
  }
}
