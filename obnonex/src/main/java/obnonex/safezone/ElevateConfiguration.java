package obnonex.safezone;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import obnonex.utils.FilePathUtils;

/**
 * Locates the guest rt.jar from the 'ContainerHome' property.
 */
final class ElevateConfiguration {

    /**
     * Log a message about the guest agent to be used.
     *
     * @throws Exception if there is a problem logging the message, e.g. can't get the required properties.
     */
    static void logGuestInfo() throws Exception
    {
        Configuration.logGuestInfo(getRtJarFromContainerHome());
    }

    static File getRtJarFromContainerHome() throws IOException
    {
        return getRtJarFromContainerHome(Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ContainerHome"));
    }

    static File getRtJarFromContainerHome(String containerHome) throws IOException
    {
        // A missing property is a configuration error and is reported separately from a bad path.
        if(containerHome == null)
            throw new UnsupportedOperationException("'ContainerHome' is not defined, please define a 'ContainerHome' property");

        final File ch = FilePathUtils.normalizedFile(containerHome);
        if (!ch.exists() || !ch.isDirectory()) {
            throw new IOException("Invalid 'ContainerHome=" + ch + "' property; value must be a readable directory");
        }

        // The rt.jar path is resolved relative to ContainerHome and must be a regular file, not a
        // directory.
        final File jar = FilePathUtils.normalizedFile(ch, Configuration.JRE_RT_JAR_PATH);
        if( !jar.isFile() )
            throw new FileNotFoundException("Could not find '"+Configuration.JRE_RT_JAR_PATH+"' in ContainerHome="+ch);

        return jar;

    }
}
