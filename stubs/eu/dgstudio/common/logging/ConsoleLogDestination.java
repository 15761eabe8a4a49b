// Stand-in for the maker's common library (not to be had here): only the members this project calls.
package eu.dgstudio.common.logging;

public enum ConsoleLogDestination {

	LogsSubfolder

}
