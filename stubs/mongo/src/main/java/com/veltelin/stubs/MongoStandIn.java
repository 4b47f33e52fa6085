package com.veltelin.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stand-in for MongoDB, which has no package on these machines: serves the Mongo wire protocol on
 * 127.0.0.1 from memory until the process is stopped. The port is the first argument, 27017 when
 * none is given, as in spring.data.mongodb.uri.
 */
public class MongoStandIn {

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        System.out.println("Mongo stand-in listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
