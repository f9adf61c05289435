// Stand-in for the host platform's client manager: the running programs and the host services.
package com.pelnono.platform.program;

import java.util.LinkedHashMap;
import java.util.Map;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.platform.chat.ChatManager;
import com.pelnono.platform.chat.ChatService;
import com.pelnono.platform.sharing.SharingProvider;

public class ClientManager {
    private static final ClientManager instance = new ClientManager();
    private final Map<Integer, PepperProgramConfig> configs = new LinkedHashMap<>();
    private final Map<String, AbstractPepperProgram> programs = new LinkedHashMap<>();
    private GuiServicesProvider gsp;
    private AbstractPepperProgram currentProgram;
    private java.util.function.Consumer<AbstractPepperProgram> displayListener;
    private final AddressCache addressCache = new AddressCache();
    private final SharingProvider sharingProvider = new SharingProvider();

    public static ClientManager getInstance() { return instance; }
    public ChatService getChatService() { return ChatManager.getService(); }
    public SharingProvider getSharingProvider() { return sharingProvider; }

    public synchronized void setProgramConfig(Integer id, PepperProgramConfig config) { configs.put(id, config); }
    synchronized PepperProgramConfig getProgramConfig(Integer id) { return configs.get(id); }
    synchronized void addProgram(AbstractPepperProgram p) {
        programs.put(p.getPackageId(), p);
        if (currentProgram == null) currentProgram = p;
    }
    synchronized void removeProgram(AbstractPepperProgram p) {
        programs.remove(p.getPackageId());
        if (currentProgram == p) currentProgram = null;
    }
    public synchronized AbstractPepperProgram getProgram(String packageId) { return programs.get(packageId); }
    public synchronized AbstractPepperProgram getCurrentProgram() { return currentProgram; }
    public synchronized void setCurrentProgram(AbstractPepperProgram p) { currentProgram = p; }
    public synchronized GuiServicesProvider getGuiServicesProvider() { return gsp; }
    public synchronized void setGuiServicesProvider(GuiServicesProvider gsp) { this.gsp = gsp; }
    public AddressCache getAddressCache() { return addressCache; }

    /** The host window's hook: told when a program's section or page on display changed. */
    public synchronized void setDisplayListener(java.util.function.Consumer<AbstractPepperProgram> l) { displayListener = l; }
    public void displayChanged(AbstractPepperProgram p) {
        java.util.function.Consumer<AbstractPepperProgram> l;
        synchronized (this) { l = displayListener; }
        if (l != null) l.accept(p);
    }
}
