/*
 * Checks the plugin by applying it to an in-memory Gradle project, configuring the teamcity
 * extension and forcing evaluation. It then inspects the project's plugins, repositories, compile
 * dependencies and task output. Helpers build the evaluated project, capture what a task prints,
 * and list compile dependencies as group:name:version strings.
 */
package com.github.garvemex.teamcity

import org.gradle.api.Project
import org.gradle.api.plugins.JavaPlugin
import org.gradle.api.tasks.TaskValidationException
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Test

import static org.junit.Assert.*

class TeamCityPlugin2Test {

    private static Project evaluated(Closure settings) {
        Project project = ProjectBuilder.builder().build()
        project.apply plugin: 'com.github.garvemex.teamcity'
        // The settings are applied before evaluate(), so anything the plugin reads during
        // evaluation already sees them.
        project.teamcity(settings)
        project.evaluate()
        project
    }

    private static String run(Project project, String taskName) {
        def out = new ByteArrayOutputStream()
        def old = System.out
        // Autoflush sends each println straight into the buffer, and the finally block restores
        // System.out even when the task throws, so later tests print normally.
        System.out = new PrintStream(out, true)
        try {
            project.tasks.getByName(taskName).execute()
        } finally {
            System.out = old
        }
        out.toString()
    }

    private static List<String> apiDependencies(Project project) {
        // toString turns each GString into a String, since a GString never equals a String in
        // assertEquals.
        project.configurations.compile.dependencies.collect { "${it.group}:${it.name}:${it.version}".toString() }
    }

    @Test
    void applyingAddsJavaPluginExtensionAndRepository() {
        Project project = evaluated { version = '2017.2' }
        assertTrue project.plugins.hasPlugin(JavaPlugin)
        assertTrue project.extensions.getByName('teamcity') instanceof TeamCityPluginExtension
        assertEquals(['https://repository.jetbrains.com/all'], project.repositories.collect { it.url.toString() })
    }

    @Test
    void compileHoldsApiOfEachSetFlagAtTheVersion() {
        assertEquals(['org.jetbrains.teamcity:agent-api:2017.2'], apiDependencies(evaluated { version = '2017.2'; agent = true }))
        assertEquals(['org.jetbrains.teamcity:server-api:10.0'], apiDependencies(evaluated { version = '10.0'; server = true }))
    }

    @Test
    void tasksPrintGreetingAndStopSettings() {
        Project project = evaluated { stopPort = 9091; stopKey = 'exampleStop' }
        assertEquals(['TeamCity'] * 5, ['hello', 'TeamCityStart', 'TeamCityStop', 'TeamCityServerStart', 'TeamCityServerStop']
                .collect { project.tasks.getByName(it).group })
        // normalize() turns platform line separators into \n so the expected text holds on every
        // OS.
        assertEquals('hello from GreetingTask\nstopPort: 9091, stopKey: exampleStop\n', run(project, 'TeamCityStart').normalize())
        ['hello', 'TeamCityStop', 'TeamCityServerStart', 'TeamCityServerStop'].each {
            // Only TeamCityStart is expected to show the configured values; these four tasks are
            // expected to print 8081 and stopKey.
            assertEquals(it, 'hello from GreetingTask\nstopPort: 8081, stopKey: stopKey\n', run(project, it).normalize())
        }
    }

    @Test
    void startRefusedWithoutStopPort() {
        Project project = evaluated { stopKey = 'exampleStop' }
        try {
            run(project, 'TeamCityStart')
            fail('TeamCityStart ran without a stopPort')
        } catch (Exception e) {
            // The failure arrives wrapped, so the loop walks the cause chain to the
            // TaskValidationException, whose causes hold one entry per problem.
            while (!(e instanceof TaskValidationException)) {
                e = e.cause
            }
            assertTrue(e.causes*.message.toString(), e.causes.any { it.message.contains("'stopPort'") })
        }
    }
}
