// Stand-in for the host platform's VoIP manager: holds the one VoipProvider of the program.
package com.pelnono.platform.voip;

public class VoipManager {
    private static final VoipManager instance = new VoipManager();
    private final VoipProvider provider = new VoipProvider();

    public static VoipManager getInstance() { return instance; }
    public VoipProvider getProvider() { return provider; }
}
