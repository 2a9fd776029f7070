package unnamed;

import java.io.IOException;

// Error reported by the server; distinct from connection-level IOExceptions.
final class ServerException extends IOException {
    ServerException(String message) {
        super(message);
    }
}
