// Stand-in server: a console command, registered with StandInServer.addCommand.
package server;

public interface Command {

	void run(String[] args) throws Exception;
}
