package unnamed;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface ConnectionProvider {

	Connection openConnection() throws IOException;

	Connection openSecureConnection() throws Exception;

	boolean canReconnect();

	boolean isRoaming();
}
