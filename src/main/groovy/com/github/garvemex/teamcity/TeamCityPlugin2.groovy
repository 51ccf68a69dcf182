/*
 * Sets up a Gradle plugin for TeamCity plugin builds. It applies the Java plugin, registers a
 * 'teamcity' extension and adds a Maven repository. Once the build script has been evaluated, it
 * adds TeamCity agent and/or server API compile dependencies at the extension's version. It also
 * registers five tasks of the nested task type, which print a greeting and their stop settings.
 */
package com.github.garvemex.teamcity

import org.gradle.api.DefaultTask
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.JavaPlugin
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

class TeamCityPlugin2 implements Plugin<Project> {

    public void apply(Project project) {
        // The Java plugin is applied first so that the 'compile' configuration exists when the
        // dependencies are added later.
        project.plugins.apply(JavaPlugin)

        TeamCityPluginExtension pluginExtension = project.extensions.create('teamcity', TeamCityPluginExtension)

        project.repositories.maven {
            url = 'https://repository.jetbrains.com/all'
        }

        // The extension is read here rather than in apply, because the build script sets its
        // values only after apply has run.
        project.afterEvaluate {
                println("afterEvaluate ${project.extensions.findByName('teamcity').properties['version']}")

                TeamCityPluginExtension extension = project.extensions.getByName('teamcity')
                def version = extension.getVersion()
                println("version: ${version}")

                println "agent config: ${extension.getAgent()}"
                // The agent and server flags are checked separately, so enabling both adds both
                // API dependencies.
                if (extension.getAgent()) {
                    project.dependencies {
                        compile "org.jetbrains.teamcity:agent-api:${version}"
                    }
                }

                println "server config: ${extension.getServer()}"
                if (extension.getServer()) {
                    project.dependencies {
                        compile "org.jetbrains.teamcity:server-api:${version}"
                    }
                }
        }

        project.task('hello', type: GreetingTask) {
            group = 'TeamCity'
            // Task configuration closures run during apply, so these lines print the extension
            // values from before the build script sets them.
            println "TeamCity version: ${pluginExtension.getVersion()}"
            println "TeamCity version: ${project.extensions.findByName('teamcity').properties['version']}"
        }

        project.tasks.create('TeamCityStart', GreetingTask) {
            group = 'TeamCity'
            description = 'Assembles the webapp into a war and deploys it to Tomcat.'
            // Binds the task's stopPort and stopKey to closures that read the extension.
            conventionMapping.map('stopPort') { pluginExtension.stopPort }
            conventionMapping.map('stopKey') { pluginExtension.stopKey }
            println "setup TeamCityStart task: stopPort: ${pluginExtension.stopPort}, stopKey: ${pluginExtension.stopKey}"
        }

        project.tasks.create('TeamCityStop', GreetingTask) {
            group = 'TeamCity'
            description = 'Assembles the webapp into a war and deploys it to Tomcat.'
        }

        project.task('TeamCityServerStart', type: GreetingTask) {
            group = 'TeamCity'
        }

        project.task('TeamCityServerStop', type: GreetingTask) {
            group = 'TeamCity'
        }
    }

    /**
     * Serves as the task type for all five tasks; stopPort and stopKey are task inputs.
     */
    static class GreetingTask extends DefaultTask {
        @Input
        Integer stopPort = 8081

        @Input
        String stopKey = 'stopKey'

        String greeting = 'hello from GreetingTask'

        @TaskAction
        def greet() {
            println greeting
            // getters so that convention mapped values are used
            println "stopPort: ${getStopPort()}, stopKey: ${getStopKey()}"
        }
    }

}
