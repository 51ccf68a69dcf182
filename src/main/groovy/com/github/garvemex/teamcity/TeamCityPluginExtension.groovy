/*
 * The 'teamcity' extension that TeamCityPlugin2 registers: the TeamCity API version, whether to add
 * the agent and/or server API dependencies, and the stop settings that TeamCityStart reads.
 */
package com.github.garvemex.teamcity

class TeamCityPluginExtension {
    String version
    boolean agent
    boolean server
    Integer stopPort
    String stopKey
}
