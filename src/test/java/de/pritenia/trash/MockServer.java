package de.pritenia.trash;

import cn.nukkit.Server;
import cn.nukkit.block.Block;
import cn.nukkit.item.Item;
import cn.nukkit.utils.Config;

import java.lang.reflect.Field;

import static org.mockito.Mockito.*;

//A Mockito mock of the host's Server, set as Server.getInstance(): the real one starts a whole server
public class MockServer {

    //METHODS
    public static Server install() throws ReflectiveOperationException {
        Server server = mock(Server.class);
        // Any getConfig(key, default) returns its default, so server settings fall back to their
        // defaults.
        when(server.getConfig(anyString(), any())).thenAnswer(call -> call.getArgument(1));
        when(server.getConfig()).thenReturn(new Config());
        // Sets the private static field behind Server.getInstance(); a second call replaces the
        // earlier mock.
        Field instance = Server.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, server);
        // Fills the block and item tables that Block.get and Item.get read.
        Block.init();
        Item.init();
        return server;
    }
}
