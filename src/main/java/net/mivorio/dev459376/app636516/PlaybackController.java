package net.mivorio.dev459376.app636516;

/** Control over the media that a player service is playing, by what that media allows. */
interface PlaybackController {

    enum Capability {
        SEEK_TO
    }

    boolean hasCapability(Capability capability);

    void seekTo(int ms);
}
