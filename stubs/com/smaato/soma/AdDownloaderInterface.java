// Stand-in for the Smaato ad downloader, whose SDK no registry serves.
package com.smaato.soma;

public interface AdDownloaderInterface {
}
