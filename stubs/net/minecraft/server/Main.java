// Stand-in for Minecraft's server main class: runs one server for the number of ticks given.
package net.minecraft.server;

public final class Main {
    private Main() {}

    public static void main(String[] args) {
        int ticks = args.length > 0 ? Integer.parseInt(args[0]) : 1;
        MinecraftServer server = new MinecraftServer();
        for (int i = 0; i < ticks; i++) {
            server.tickServer(() -> true);
            System.out.println("SERVER " + server.status());
        }
    }
}
