package psi.bioreactor.plugin.def.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.AbstractButton;
import javax.swing.JTextField;

import psi.bioreactor.client.Server;
import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.client.gui.calibration.CalibrationWizardDialog;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.client.live.DeviceListSubSystem;
import psi.bioreactor.client.live.DeviceSubSystem;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.plugin.def.DefaultClientPlugin;
import psi.bioreactor.plugin.def.server.ServerRig;
import psi.bioreactor.server.live.DeviceStub;
import psi.bioreactor.sim.SimInstrument;

/** Both halves of the program on one link: ServerRig's server and the stand-in client, whose packets from the
 * server are also kept (packets). */
public class ClientRig extends ServerRig {

    /** Builds a device of one side behind the licence check, as createDevice would. */
    public interface Maker<L, D> {
        /**
         * May throw; mirror passes the exception on.
         */
        D make(DeviceInfo info, L list) throws Exception;
    }

    /**
     * The client sits on the same link as ServerRig's server, on the CLIENT side.
     */
    public final Server client = new Server(link, CLIENT);
    public final DeviceListSubSystem list = client.getDeviceListSys();

    public ClientRig() {
        // Each packet from the server is recorded before the device list handles it, so tests can
        // look back at what arrived.
        link.connectClient((connId, key, target, op, par, isError) -> {
            packets.add(new Packet(key, target, op, par, isError));
            list.receive(connId, key, target, op, par, isError);
        });
    }

    /** The client creates the devices the server announces through the plug-in, as in the program. */
    public ClientRig withPlugin() {
        list.setPlugin(new DefaultClientPlugin());
        return this;
    }

    /** A PBR-041 with the licensed chemostat added on both sides, as createDevice would after the check. */
    public Device chemostatPbr() throws Exception {
        // Both anonymous subclasses add the chemostat after the device's own sub-systems.
        return mirror(new SimInstrument("Photobioreactor-041", 1), (info, list) -> new psi.bioreactor.plugin.def.server.br.DevicePhotobioreactor041(info, list) {
            @Override
            protected void initSubSystems() {
                super.initSubSystems();
                addSubSystem(new psi.bioreactor.plugin.def.server.common.chemostat.ChemostatSubSystem(this));
            }
        }, (info, list) -> new psi.bioreactor.plugin.def.client.br.DevicePhotobioreactor041(info, list) {
            @Override
            protected void initSubSytems() {
                super.initSubSytems();
                addSubSystem(new psi.bioreactor.plugin.def.client.common.chemostat.ChemostatSubSystem(this));
            }
        });
    }

    /** The server device on the instrument and its client device (with the server device's identity and properties,
     * as "device-ready" brings them), both built behind the licence check; waits until both are initialised. */
    public <D extends Device> D mirror(SimInstrument sim, Maker<psi.bioreactor.server.live.DeviceListSubSystem,
            ? extends psi.bioreactor.server.live.Device<?, ?>> serverDev, Maker<DeviceListSubSystem, D> clientDev) throws Exception {
        DeviceStub<?, ?> stub = connect(sim);
        // The server device is attached before the client device is made, so its type, id and name
        // can be copied.
        psi.bioreactor.server.live.Device<?, ?> dev = attach(stub, serverDev.make(stub.getInfo(), server.getDeviceList()));
        // The client's info takes the stub's connection id.
        DeviceInfo info = new DeviceInfo(stub.getInfo().getConnId());
        info.setType(dev.getType());
        info.setId(dev.getId());
        info.name = dev.getName();
        D d = clientDev.make(info, list);
        // Only number, string and yes/no values are copied; other property values stay on the
        // server side.
        dev.getProperties().forEach((k, v) -> {
            if (v instanceof Number || v instanceof String || v instanceof Boolean)
                d.getProperties().put(k, v);
        });
        // The listener is added before addDevice, so the "initialized" event cannot be missed.
        CountDownLatch ready = new CountDownLatch(1); // the device list has told its listeners
        list.addListener(e -> {
            // Only events from this device count.
            if (e.source == d && "initialized".equals(e.value))
                ready.countDown();
        });
        list.addDevice(dev.getKey(), d);
        // Gives up after 10 s with an exception rather than hanging the test.
        if (!ready.await(10, TimeUnit.SECONDS))
            throw new IllegalStateException(d + " not initialised");
        return d;
    }

    /** The client device's sub-system of that key. */
    @SuppressWarnings("unchecked")
    public static <S extends DeviceSubSystem> S sys(Device dev, String key) {
        // get() throws NoSuchElementException when no sub-system has the key.
        return (S) dev.subSystems().stream().filter(s -> s.getKey().equals(key)).findFirst().get();
    }

    /** The keys of the client device's registered accessories. */
    public static List<String> keys(Device dev) {
        return dev.accessories().stream().map(a -> a.getKey()).toList();
    }

    /** The component of that type, and of that name (a button's: or text) where one is given, within the panel. */
    public static <T extends Component> T find(Container c, Class<T> type, String name) {
        // Depth first, in component order. A component is checked before its children, so a
        // matching container is returned over matching children. A null name takes the first of
        // the type.
        for (Component k : c.getComponents()) {
            T t = type.isInstance(k) && (name == null || name.equals(k.getName())
                    || k instanceof AbstractButton && name.equals(((AbstractButton) k).getText())) ? type.cast(k)
                    : k instanceof Container ? find((Container) k, type, name) : null;
            if (t != null)
                return t;
        }
        // Null when nothing in the tree matches.
        return null;
    }

    /** Runs on the event thread and gives its result. */
    public static <T> T edt(Callable<T> c) throws Exception {
        FutureTask<T> f = new FutureTask<>(c);
        // invokeAndWait blocks until the task has run and cannot be called from the event thread
        // itself; get rethrows the task's exception wrapped in an ExecutionException.
        EventQueue.invokeAndWait(f);
        return f.get();
    }

    /** What a person does in a field: types the text and presses Enter. */
    public static void type(JTextField field, String text) throws Exception {
        edt(() -> {
            field.setText(text);
            // postActionEvent fires the field's action listeners, as Enter would.
            field.postActionEvent();
            return null;
        });
    }

    /** The client device's registered accessory of that key. */
    @SuppressWarnings("unchecked")
    public static <A extends ClientAccessoryBase<?, ?>> A acc(Device dev, String key) {
        // Like sys, get() throws when no accessory has the key.
        return (A) dev.accessories().stream().filter(a -> a.getKey().equals(key)).findFirst().get();
    }

    /** A panel's or dialog's own (private) component of that field name, as a person finds it on screen. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object o, String name) throws ReflectiveOperationException {
        // getDeclaredField searches only the object's own class, not its superclasses;
        // setAccessible opens private fields.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /** Does on the event thread what a person does. */
    public static void act(Runnable r) throws Exception {
        edt(() -> {
            r.run();
            return null;
        });
    }

    /** What a person does that opens a modal dialog (on the event thread, where it waits); the dialog once shown. */
    public static <W extends Window> W opens(Class<W> type, Runnable action) throws Exception {
        // invokeLater, not invokeAndWait: a modal dialog's setVisible blocks until the dialog
        // closes, so waiting on the action would never return.
        EventQueue.invokeLater(action);
        Supplier<Optional<W>> shown = () -> Arrays.stream(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing())
                .map(type::cast).findFirst();
        // Waits until a window of the type is showing.
        psi.bioreactor.server.Server.await(() -> shown.get().isPresent());
        return shown.get().get();
    }

    /** The wizard of the accessory's calibration of that type, opened from the accessory's popup menu. */
    public static CalibrationWizardDialog wizard(ClientAccessoryBase<?, ?> acc, String type) throws Exception {
        // Every popup component must be a JMenuItem. The item is picked by "(type)" in its text,
        // for example "(std)".
        for (Component item : acc.adjustPopupMenu(new JPopupMenu()).getComponents())
            if (((JMenuItem) item).getText().contains("(" + type + ")"))
                return opens(CalibrationWizardDialog.class, ((JMenuItem) item)::doClick);
        // Reached when no item names the type.
        throw new IllegalArgumentException(acc + " has no " + type + " calibration");
    }

    /** From now on (what was sent before delivered) keeps "target op params" of each packet the client sends the server,
     * which still gets them. */
    public List<String> spy() throws Exception {
        // Flushed first, so packets sent earlier go to the previous handler and are not recorded.
        link.flush();
        List<String> sent = new CopyOnWriteArrayList<>();
        // Replaces the server's receiver and forwards each packet to the server device of its key,
        // so the server still acts on it.
        link.connectServer((connId, key, target, op, par, isError) -> {
            // Parameters are left out when null, for example "levels set-mode 1".
            sent.add(target + " " + op + (par == null ? "" : " " + par));
            server.getDeviceList().getDevice(key).receivePacket(connId, target, op, par, isError);
        });
        return sent;
    }

    /** The operations of spied packets, a yes/no parameter last shown as on/off. */
    public static String ops(List<String> sent) {
        // Takes the second word, the operation. A string ending in " true" or " true]" adds " on",
        // and one ending in " false" or " false]" adds " off". Every entry must have at least two
        // words.
        return sent.stream().map(s -> s.split(" ")[1] + (s.matches(".* true]?") ? " on" : s.matches(".* false]?") ? " off" : "")).toList().toString();
    }
}
