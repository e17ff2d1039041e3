// Stand-in server: a handler of one service id (data packets), registered with StandInServer.addService.
package server;

import java.io.IOException;

import unnamed.IncomingPacket;

public interface Service {

	void handle(Client from, IncomingPacket packet) throws IOException;
}
