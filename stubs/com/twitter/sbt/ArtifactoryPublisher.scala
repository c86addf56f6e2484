// Stand-in for the sbt plugin that publishes to Artifactory (no registry here serves it): only the
// key that ArtifactoryResolverSettingsImpl sets.
package com.twitter.sbt

import sbt._

object ArtifactoryPublisher {
  val artifactoryResolver = settingKey[Option[Resolver]]("The repository that artifacts are published to.")
}
