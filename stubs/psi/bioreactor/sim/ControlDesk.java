// Stand-in for the host client's control desk window: a tab per client device, with the ControlPanels of its
// sub-systems (createControlDeckPanels, again when a sub-system's accessories come or go) and a table of its
// accessories' values, refreshed each second; below, each port's outcome (a device, or "not licensed").
package psi.bioreactor.sim;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.client.gui.controldeck.ControlPanel;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.client.live.DeviceListSubSystem;
import psi.bioreactor.client.live.DeviceSubSystem;
import psi.bioreactor.core.communication.dispatch.StatusEvent;

public class ControlDesk extends JFrame {

    private static final Logger logger = Logger.getLogger(ControlDesk.class.getName());
    private final JTabbedPane tabs = new JTabbedPane();
    private final DefaultListModel<String> ports = new DefaultListModel<>();
    private final Map<Device, JPanel> decks = new HashMap<>();
    private final Map<Device, List<ControlPanel>> shown = new HashMap<>();
    private final List<AbstractTableModel> tables = new ArrayList<>();
    private final Timer refresh = new Timer(1000, e -> tables.forEach(AbstractTableModel::fireTableDataChanged));

    private ControlDesk(DeviceListSubSystem list) {
        super("Bioreactor control desk");
        add(tabs);
        JList<String> portList = new JList<>(ports);
        portList.setVisibleRowCount(3);
        add(new JScrollPane(portList), BorderLayout.SOUTH);
        setSize(1000, 650);
        list.addListener(e -> EventQueue.invokeLater(() -> changed(e)));
        refresh.start();
        for (Device dev : list.devices())
            if (dev.isInitialized())
                addTab(dev);
    }

    /** Opens the window on the event thread; it follows the client's device list. */
    public static ControlDesk open(DeviceListSubSystem list) throws Exception {
        ControlDesk[] desk = new ControlDesk[1];
        EventQueue.invokeAndWait(() -> {
            desk[0] = new ControlDesk(list);
            desk[0].setVisible(true);
        });
        return desk[0];
    }

    @Override
    public void dispose() {
        refresh.stop();
        super.dispose();
    }

    /** Shows a port's outcome line. */
    public void report(String line) {
        EventQueue.invokeLater(() -> ports.addElement(line));
    }

    public JTabbedPane getTabs() {
        return tabs;
    }

    public DefaultListModel<String> getPorts() {
        return ports;
    }

    private void changed(StatusEvent e) {
        Object s = e.source;
        Device dev = s instanceof Device ? (Device) s : s instanceof DeviceSubSystem ? ((DeviceSubSystem) s).getDevice()
                : s instanceof ClientAccessoryBase ? ((ClientAccessoryBase<?, ?>) s).getSubSystem().getDevice() : null;
        if ("initialized".equals(e.value) && dev != null && !decks.containsKey(dev))
            addTab(dev);
        else if (decks.containsKey(dev) && (e.type.startsWith("moved_") || "add".equals(e.value) || "remove".equals(e.value)))
            fillDeck(dev);
    }

    private void addTab(Device dev) {
        JPanel deck = new JPanel();
        deck.setLayout(new BoxLayout(deck, BoxLayout.Y_AXIS));
        decks.put(dev, deck);
        fillDeck(dev);
        AbstractTableModel values = new AbstractTableModel() {
            private final String[] cols = {"Accessory", "Value", "Unit"};
            private List<ClientAccessoryBase<?, ?>> rows = dev.accessories();

            @Override
            public void fireTableDataChanged() {
                rows = dev.accessories();
                super.fireTableDataChanged();
            }

            @Override
            public int getRowCount() {
                return rows.size();
            }

            @Override
            public int getColumnCount() {
                return cols.length;
            }

            @Override
            public String getColumnName(int col) {
                return cols[col];
            }

            @Override
            public Object getValueAt(int row, int col) {
                ClientAccessoryBase<?, ?> acc = rows.get(row);
                return col == 0 ? acc.getName() : col == 1 ? acc.getValueText() : acc.getUserUnit();
            }
        };
        tables.add(values);
        JPanel tab = new JPanel(new BorderLayout());
        Map<String, Object> p = dev.getProperties();
        tab.add(new JLabel(" " + dev + "   firmware " + p.getOrDefault("fw-id", "") + " " + p.getOrDefault("fw-version", "")
                + (p.containsKey("ser-no") ? "   serial no. " + p.get("ser-no") : "")), BorderLayout.NORTH);
        JPanel top = new JPanel(new BorderLayout()); // the panels at their own height
        top.add(deck, BorderLayout.NORTH);
        tab.add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(top, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), new JScrollPane(new JTable(values))));
        tabs.addTab(dev.toString(), tab);
    }

    /** The sub-systems' panels afresh; those no longer shown are unregistered. */
    private void fillDeck(Device dev) {
        JPanel deck = decks.get(dev);
        List<ControlPanel> now = new ArrayList<>();
        deck.removeAll();
        for (DeviceSubSystem sys : dev.subSystems()) {
            try {
                ControlPanel[] panels = sys.createControlDeckPanels();
                for (ControlPanel panel : panels == null ? new ControlPanel[0] : panels)
                    if (panel != null)
                        now.add(panel);
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "Cannot open the panels of " + sys.getKey(), e);
                deck.add(new JLabel(sys.getName() + ": cannot open its panel"));
            }
        }
        for (ControlPanel old : shown.getOrDefault(dev, List.of()))
            if (!now.contains(old))
                old.unregister();
        shown.put(dev, now);
        now.forEach(deck::add);
        if (deck.getComponentCount() == 0)
            deck.add(new JLabel(" No control panels"));
        deck.revalidate();
        deck.repaint();
    }
}
