// Stand-in for the IDE host's API, written from the plug-in's calls.
package git4idea.commands;

public enum GitCommand { FETCH }
