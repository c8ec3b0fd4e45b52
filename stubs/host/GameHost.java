// Stand-in for the game that loads the mod (Minecraft with Fabric Loader, single-player): it reads the
// entry points from fabric.mod.json, starts them, and plays what each input line asks, firing the
// Fabric events the game would fire.
package host;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_7157;
import net.minecraft.server.MinecraftServer;

public final class GameHost {
    private static final class_5321<class_1937> OVERWORLD = dimension("minecraft:overworld");
    private static final int VIEW_DISTANCE = 10;
    private static final WorldRenderContext RENDER_CONTEXT = new WorldRenderContext() {};
    private static final PacketSender PACKET_SENDER = new PacketSender() {};

    private final class_310 client = class_310.method_1551();
    private final List<class_1297> entities = new ArrayList<>();
    private final ConfigScreenFactory<?> configScreens;
    private MinecraftServer server;
    private class_3218 overworld;
    private CommandDispatcher<class_2168> dispatcher;
    private CommandDispatcher<FabricClientCommandSource> clientDispatcher;
    private long lagMs;

    /** Runs the game on the input file given (standard input without one), config folder ./config. */
    public static void main(String[] args) throws Exception {
        GameHost game = new GameHost(Path.of("config"));
        BufferedReader in = args.length > 0
            ? Files.newBufferedReader(Path.of(args[0]))
            : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                System.out.println("> " + line.trim());
                game.run(line.trim());
            }
        }
    }

    /** Starts the mod's entry points, as Fabric Loader does, and a single-player server. */
    public GameHost(Path configDir) throws IOException, ReflectiveOperationException {
        FabricLoader.getInstance().setConfigDir(configDir);
        Map<String, String> entrypoints = readEntrypoints();
        ((ModInitializer) create(entrypoints.get("main"))).onInitialize();
        ((ClientModInitializer) create(entrypoints.get("client"))).onInitializeClient();
        configScreens = ((ModMenuApi) create(entrypoints.get("modmenu"))).getModConfigScreenFactory();
        startServer();
    }

    private static Map<String, String> readEntrypoints() throws IOException {
        try (InputStream in = GameHost.class.getResourceAsStream("/fabric.mod.json")) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> entrypoints = new HashMap<>();
            // Only the first class name in each main, client or modmenu array is kept, and
            // object-form entries are not matched; Fabric Loader starts every entry listed.
            Matcher m = Pattern.compile("\"(main|client|modmenu)\"\\s*:\\s*\\[\\s*\"([^\"]+)\"").matcher(json);
            while (m.find()) entrypoints.put(m.group(1), m.group(2));
            return entrypoints;
        }
    }

    private static Object create(String className) throws ReflectiveOperationException {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private static class_5321<class_1937> dimension(String id) {
        return new class_5321<>(new class_2960(id));
    }

    private void startServer() {
        server = new MinecraftServer(VIEW_DISTANCE);
        overworld = new class_3218(server, OVERWORLD);
        dispatcher = new CommandDispatcher<>();
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157(), class_2170.class_5364.INTEGRATED);
        clientDispatcher = new CommandDispatcher<>();
        // Client commands are registered here on every server start, into a fresh dispatcher; in
        // the game this callback fires when the client joins a world.
        ClientCommandRegistrationCallback.EVENT.invoker().register(clientDispatcher, new class_7157());
        if (client.field_1687 == null) client.field_1687 = new class_638(OVERWORLD);
    }

    /** Plays one input line; see the README for the lines. */
    public void run(String line) throws InterruptedException {
        String[] a = line.split("\\s+");
        if (server == null && (a[0].equals("spawn") || a[0].equals("remove") || a[0].startsWith("/"))) {
            System.out.println("no server is running");
            return;
        }
        switch (a[0]) {
            case "tick" -> tick(Integer.parseInt(a[1]));
            case "lag" -> lagMs = Long.parseLong(a[1]);
            case "spawn" -> load(new class_1297(overworld, new class_243(num(a, 1), 64, num(a, 2)), new class_243(num(a, 3), 0, num(a, 4))));
            case "remove" -> {
                if (!entities.isEmpty()) ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entities.remove(entities.size() - 1), overworld);
            }
            case "join" -> join(num(a, 1), num(a, 2), num(a, 3), num(a, 4));
            case "dimension" -> client.field_1687 = new class_638(dimension(a[1]));
            // One HUD callback per hud line, with tick delta 0; the game fires it every frame.
            case "hud" -> HudRenderCallback.EVENT.invoker().onHudRender(new class_332(System.out::println), 0f);
            case "config" -> {
                client.method_1507(configScreens.create(client.currentScreen));
                printScreen();
            }
            case "press" -> {
                if (client.currentScreen != null) client.currentScreen.buttons().get(Integer.parseInt(a[1]) - 1).press();
                printScreen();
            }
            case "stop" -> stopServer();
            default -> {
                if (!line.startsWith("/")) {
                    System.out.println("unknown line: " + line);
                    return;
                }
                // As in the game, a line the client commands don't know goes to the server.
                try {
                    clientDispatcher.execute(line.substring(1), text -> System.out.println(text));
                } catch (CommandSyntaxException notClient) {
                    try {
                        dispatcher.execute(line.substring(1), new class_2168(text -> System.out.println(text)));
                    } catch (CommandSyntaxException e) {
                        System.out.println(e.getMessage());
                    }
                }
            }
        }
    }

    private static double num(String[] a, int i) {
        return i < a.length ? Double.parseDouble(a[i]) : 0;
    }

    private void tick(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            if (server != null) {
                ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(server);
                entities.forEach(class_1297::move);
                if (lagMs > 0) Thread.sleep(lagMs);
                ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
                server.runTasks();
            }
            // Each tick fires one client tick and one world-render pass, even with no server
            // running; the game renders frames apart from ticks, often several per tick.
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
            WorldRenderEvents.START.invoker().onStart(RENDER_CONTEXT);
            WorldRenderEvents.END.invoker().onEnd(RENDER_CONTEXT);
        }
    }

    private void load(class_1297 entity) {
        entities.add(entity);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, overworld);
    }

    private void join(double x, double z, double vx, double vz) {
        if (server == null) startServer();
        class_3222 player = new class_3222(overworld, new class_243(x, 64, z), new class_243(vx, 0, vz));
        load(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_3244(player), PACKET_SENDER, server);
        client.cameraEntity = player;
    }

    private void stopServer() {
        if (server == null) return;
        // Only SERVER_STOPPING fires here; Fabric API also fires SERVER_STOPPED once the server
        // has stopped.
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        server = null;
        entities.clear();
        client.field_1687 = null;
        client.cameraEntity = null;
    }

    private void printScreen() {
        class_437 screen = client.currentScreen;
        if (screen == null) {
            System.out.println("(no screen open)");
            return;
        }
        List<class_4185> buttons = screen.buttons();
        for (int i = 0; i < buttons.size(); i++) System.out.println((i + 1) + ". " + buttons.get(i).method_25369());
    }

    /** The server's overworld, for tests. */
    public class_3218 overworld() {
        return overworld;
    }

    /** The server's command dispatcher, for tests. */
    public CommandDispatcher<class_2168> dispatcher() {
        return dispatcher;
    }

    /** The client's command dispatcher, for tests. */
    public CommandDispatcher<FabricClientCommandSource> clientDispatcher() {
        return clientDispatcher;
    }
}
