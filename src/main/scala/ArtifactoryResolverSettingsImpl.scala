/*
 * Sets the Artifactory publisher's resolver, wrapped in Some, to a named release repository.
 */
import com.twitter.sbt._
import sbt._

object ArtifactoryResolverSettingsImpl {
  def settings =
    ArtifactoryPublisher.artifactoryResolver := Some("PublishRepo" at "http://repo.example/artifactory/releases")
}
