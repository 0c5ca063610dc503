package com.telvidor.epicchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.bukkit.Server;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Loads the plug-in from target/classes into the stand-in server and drives it with console lines. */
public class EpicChatTest {
    /**
     * JUnit creates and deletes this folder around every test, so files written in one test never
     * reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Collects everything the server prints; load() hands it to each new Server and run() resets
     * it.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    /**
     * Paths inside the plug-in's data folder; data("") is the folder itself.
     */
    private File data(String name) {
        return new File(folder.getRoot(), "plugins/EpicChat/" + name);
    }

    /** Starts the server with these config.yml lines over the defaults. */
    private void start(String... config) throws Exception {
        data("").mkdirs();
        // Timed messages start off so that no periodic broadcast mixes into compared output; the
        // extra lines follow that block as more YAML, joined by newlines.
        Files.writeString(data("config.yml").toPath(), "AutoMsg:\n  active: false\n" + String.join("\n", config));
        load();
    }

    private void load() throws Exception {
        // Each new Server becomes the static one the plug-in reaches through Bukkit, so a second
        // start() within a test acts like a reboot that rereads the files on disk.
        server = new Server(folder.getRoot(), new PrintStream(out, true, StandardCharsets.UTF_8));
        // target/classes is loaded as if it were a jar, so a build must first have placed the
        // classes, plugin.yml and the default config.yml there.
        server.load(new File("target/classes"));
    }

    /** Types the lines, one a tick, and gives what was printed. */
    private String run(String... lines) {
        // Cleared first so the result holds only this call's output.
        out.reset();
        for (String line : lines) {
            server.line(line);
            // One tick per line, as in Server.main: sync tasks the plug-in schedules run between
            // lines, and line() has already waited for async chat work.
            server.tick();
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void startWritesDefaultsAndStartsTimedMessages() throws Exception {
        // No config is written beforehand, so the plug-in itself must create config.yml from its
        // defaults and an empty prefixs.json.
        load();
        assertTrue(Files.readString(data("config.yml").toPath()).contains("MsgFormat:"));
        assertEquals("{}", Files.readString(data("prefixs.json").toPath()));
        // With these nine ticks and the one inside run(""), the welcome broadcast must be printed
        // on the tenth tick.
        for (int i = 0; i < 9; i++) server.tick();
        assertEquals("[all] §6[EpicChat]§r §eWelcome to the server!\n", run(""));
        // Without text, /apv answers the console with its usage line.
        assertEquals("[console] /apv <message> - send message on admin channel\n", run("/apv"));
    }

    @Test
    public void chatCommandHelpAndClear() throws Exception {
        start();
        // bob holds no permissions, so neither /chat form may print anything.
        assertEquals("", run("join bob", "bob: /chat", "bob: /chat cc"));
        String help = run("/chat");
        // The console's help is exactly three lines, starting with the clear command.
        assertTrue(help.startsWith("[console] /chat cc - Clear chat\n") && help.split("\n").length == 3);
        String clear = run("join al EChat.chat", "al: /chat cc");
        // Splitting with limit -1 keeps trailing pieces, so pieces minus one counts the blank
        // broadcasts: exactly 100 must precede the notice.
        assertEquals(100, clear.split("\\[all\\]   \n", -1).length - 1);
        assertTrue(clear.endsWith("[all] §6[EpicChat]§r §aChat cleared by al\n"));
    }

    @Test
    public void chatOffStopsPlayersWithoutSend() throws Exception {
        start();
        run("join bob", "join al EChat.send");
        // The words after off become the reason, and the expected line keeps a trailing space
        // after them.
        assertEquals("[all] §6[EpicChat]§r §cChat is off: lag spike \n", run("/chat off lag spike"));
        assertEquals("[console] §6[EpicChat]§r §cChat is already off\n", run("/chat off"));
        // While chat is off, bob lacks EChat.send and gets only a private notice, whereas al's
        // line is still broadcast.
        assertEquals("[bob] §6[EpicChat]§r §cChat is off\n", run("bob: hi"));
        assertEquals("[all] §7al§r: hi\n", run("al: hi"));
        assertEquals("[all] §6[EpicChat]§r §aChat is on\n", run("/chat on"));
        assertEquals("[console] §6[EpicChat]§r §cChat is already on\n", run("/chat on"));
        assertEquals("[all] §7bob§r: hi\n", run("bob: hi"));
    }

    @Test
    public void reloadReadsTheEditedConfig() throws Exception {
        start();
        // The rewritten file holds only Prefix, and the reload reply must already use the new
        // value.
        Files.writeString(data("config.yml").toPath(), "Prefix: '&a[New]'\n");
        // EChat.chat alone does not allow /echat reload, and the refusal prints nothing.
        assertEquals("", run("join bob EChat.chat", "bob: /echat reload"));
        assertEquals("[console] §a[New]§6 Reload complete\n", run("/echat reload"));
    }

    @Test
    public void prefixForOneselfIsStoredSortedAndKept() throws Exception {
        start();
        // zed sets a prefix first so the stored file holds two entries whose order can be checked.
        run("join zed EChat.prefix", "zed: /prefix set z", "join bob EChat.prefix");
        assertEquals("[bob] /prefix set <prefix> - Set the prefix\n[bob] /prefix remove - Remove the prefix\n", run("bob: /prefix"));
        assertEquals("[bob] §6[EpicChat]§r prefix has been set\n", run("bob: /prefix set &bVIP"));
        assertEquals("[bob] §6[EpicChat]§r prefix has been replaced\n", run("bob: /prefix set &bPro"));
        // The refused prefix must leave the earlier Pro one in place, as the file check below
        // shows.
        assertEquals("[bob] §6[EpicChat]§r Prefix: theAdmin is not allowed!\n", run("bob: /prefix set theAdmin"));
        String json = Files.readString(data("prefixs.json").toPath());
        // The two stored key fragments must appear in this order, which is the sorting the test
        // name refers to.
        assertTrue(json.contains("Pro") && json.indexOf("8e289159") < json.indexOf("c2f360de"));
        // start() rewrites config.yml but not prefixs.json, so bob's prefix survives the restart.
        start();
        assertEquals("[all] §bPro §7bob§r: hi\n", run("join bob EChat.prefix", "bob: hi"));
        // al holds EChat.prefix.admin, so Admin is accepted for him while theAdmin was refused for
        // bob.
        run("join al EChat.prefix EChat.prefix.admin", "al: /prefix set Admin", "bob: /prefix remove");
        assertFalse(Files.readString(data("prefixs.json").toPath()).contains("Pro"));
        assertTrue(Files.readString(data("prefixs.json").toPath()).contains("Admin"));
        // A file that is not valid JSON must be left exactly as it is when a prefix is set after
        // the restart.
        Files.writeString(data("prefixs.json").toPath(), "{bad");
        start();
        run("join bob EChat.prefix", "bob: /prefix set x");
        assertEquals("{bad", Files.readString(data("prefixs.json").toPath()));
    }

    @Test
    public void prefixForAnotherPlayer() throws Exception {
        start();
        // al holds EChat.prefix.pro, which lets him name a target player as the last argument.
        run("join bob", "join al EChat.prefix EChat.prefix.pro");
        assertEquals("[al] §6[EpicChat]§r prefix has been set\n", run("al: /prefix set &aX bob"));
        assertEquals("[all] §aX §7bob§r: hi\n", run("bob: hi"));
        assertEquals("[al] §6[EpicChat]§r prefix has been deleted\n", run("al: /prefix remove bob"));
        // Rejoining replaces bob's entry in the player map, and his removed prefix stays gone.
        assertEquals("[all] §7bob§r: hi\n", run("join bob", "bob: hi"));
        // An unknown target yields no output, whether the console or a player asks.
        assertEquals("", run("/prefix set x nobody", "al: /prefix remove nobody"));
    }

    @Test
    public void adminChannelReachesHoldersOnly() throws Exception {
        start();
        run("join bob", "join al EChat.achat");
        // Only al, who holds EChat.achat, receives it; the run of spaces vanishes because the
        // server splits command arguments on spaces.
        assertEquals("[al] §c[Admin] §6[EpicChat]§r §7CONSOLE§r: hi all\n", run("/apv hi   all"));
        assertEquals("", run("bob: /apv hi"));
        assertEquals("[al] /apv <message> - send message on admin channel\n", run("al: /apv"));
        // With AdminChannel.Active false, /apv reaches nobody, not even a holder.
        start("AdminChannel:\n  Active: false");
        assertEquals("", run("join al EChat.achat", "/apv hi"));
    }

    @Test
    public void chatFormatWithAndWithoutPrefix() throws Exception {
        // The expected lines show the bracketed prefix part dropped when there is no prefix, and
        // the pipe never printed.
        start("MsgFormat: '[%prefix%]|%player% says %message%'");
        // Percent signs in names and text must come out literally, although the server passes the
        // final format through String.format.
        assertEquals("[all] 5%off says 100%\n", run("join 5%off", "5%off: 100%"));
        run("join bob EChat.prefix", "bob: /prefix set &c%VIP");
        assertEquals("[all] [§c%VIP] bob says hi\n", run("bob: hi"));
    }

    @Test
    public void cooldownHoldsBackASecondLine() throws Exception {
        // A one-second sleep below must be enough to outlast this cooldown.
        start("cooldown:\n  time: 1");
        run("join bob", "join al EChat.nocooldown");
        // bob's second line, one tick later, is held back with a private notice, while al with
        // EChat.nocooldown is not.
        assertEquals("[all] §7bob§r: a\n[bob] §6[EpicChat]§r §cWait before you write again\n", run("bob: a", "bob: b"));
        assertEquals("[all] §7al§r: a\n[all] §7al§r: b\n", run("al: a", "al: b"));
        Thread.sleep(1000);
        assertEquals("[all] §7bob§r: c\n", run("bob: c"));
    }

    @Test
    public void swearingKicksAndBansAtTheStrikeLimit() throws Exception {
        // Two strikes before the ban; cooldown 0 keeps the later lines from being held back.
        start("censure:\n  KickBeforePerm: 2", "cooldown:\n  time: 0");
        assertEquals("[all] §6[EpicChat]§r §cbob was kicked for swearing\n[kick bob] §6[EpicChat]§r §cNo swearing: shit\n",
                run("join bob", "bob: oh shit"));
        // The second strike bans and kicks; the stub's ban list then refuses the next join with
        // the ban reason.
        String second = run("join bob", "bob: shit");
        assertTrue(second.contains("[ban bob] §6[EpicChat]§r §cBanned for swearing\n") && second.contains("[kick bob]"));
        assertEquals("[refused bob] §6[EpicChat]§r §cBanned for swearing\n", run("join bob"));
        // EChat.nocensure lets al's line through unchanged.
        assertEquals("[all] §7al§r: shit\n", run("join al EChat.nocensure", "al: shit"));
        // With an empty Messagec, PermEnable false and a limit of 1, ann is kicked twice with no
        // broadcast and never banned, since her second join is accepted.
        start("censure:\n  Messagec: ''\n  PermEnable: false\n  KickBeforePerm: 1");
        assertEquals("[kick ann] §6[EpicChat]§r §cNo swearing: fuck\n".repeat(2), run("join ann", "ann: fuck", "join ann", "ann: fuck"));
    }

    @Test
    public void advertisingKicksAndBans() throws Exception {
        start("advertisement:\n  KickBeforePerm: 2");
        assertEquals("[all] §6[EpicChat]§r §cbob was kicked for advertising\n[kick bob] §6[EpicChat]§r §cNo advertising: www.\n",
                run("join bob", "bob: www.x.net"));
        assertTrue(run("join bob", "bob: www.x.net").contains("[ban bob] §6[EpicChat]§r §cBanned for advertising\n"));
        // EChat.advert exempts al from the advertising check.
        assertEquals("[all] §7al§r: see www.x.com\n", run("join al EChat.advert", "al: see www.x.com"));
    }

    @Test
    public void capsAreLoweredAndColoursTurned() throws Exception {
        // MsgFormat off leaves the stub's default "<name> message" layout.
        start("MsgFormatActive: false", "cooldown:\n  time: 0");
        run("join bob", "join al EChat.capson", "join cy EChat.chatcolor");
        // Two capital words are lowered, a single capital word is kept as typed.
        assertEquals("[all] <bob> hello world\n[all] <bob> HELLO\n", run("bob: HELLO WORLD", "bob: HELLO"));
        assertEquals("[all] <al> HELLO WORLD\n", run("al: HELLO WORLD"));
        // EChat.chatcolor turns cy's & codes into § codes (caps still lowered); bob's &c stays
        // literal.
        assertEquals("[all] <cy> §chello world\n[all] <bob> &cHi\n", run("cy: &cHELLO WORLD", "bob: &cHi"));
    }

    @Test
    public void timedMessagesTakeTurns() throws Exception {
        // Over twenty ticks exactly three messages must appear, alternating from the top of the
        // list, with %prefix% filled in.
        start("AutoMsg:\n  active: true\n  time: 5\n  listMsg:\n  - one\n  - two %prefix%");
        assertEquals("[all] one\n[all] two §6[EpicChat]§r\n[all] one\n", run(Collections.nCopies(20, "").toArray(new String[0])));
        // After the reload, solo must be the last line printed within the four following ticks.
        Files.writeString(data("config.yml").toPath(), "AutoMsg:\n  active: true\n  listMsg:\n  - solo");
        assertTrue(run("/echat reload", "", "", "", "").endsWith("Reload complete\n[all] solo\n"));
    }

    @Test
    public void joinAndQuitLinesByGroup() throws Exception {
        start();
        // Holding two join permissions still prints a single line, the one with the red name.
        assertEquals("[all] §cal §ejoined the game\n", run("join al EChat.join.default EChat.join.admin"));
        assertEquals("[all] §ebob joined the game\n[all] §ebob left the game\n", run("join bob EChat.join.default EChat.quit.default", "quit bob"));
        // Without join or quit permissions nothing is printed, so the plug-in must clear the
        // server's default lines.
        assertEquals("", run("join cy", "quit cy"));
        // Join.disabled leaves the server's own join line as it is.
        start("Join:\n  disabled: true");
        assertEquals("[all] cy joined the game\n", run("join cy"));
    }
}
