/*
 * Parses a named classpath resource with GuitarProParser for the given track.
 */
package unnamed;

import java.io.IOException;

final class Samples {
    static SongData parse(String name, int track) throws IOException {
        return GuitarProParser.parse(Samples.class.getResourceAsStream("/" + name), track);
    }
}
