/*
 * Connects two clients, alice and bob, to the router and holds back until the router tells alice
 * that bob has arrived. It then adds a listener to each client and sends two messages: a one-way
 * message to bob that needs an ack, and a question from bob that alice's listener answers. Two
 * latches set the order: connect() blocks until the connection succeeds, and the main thread
 * blocks until bob's arrival. Only then does any message go out.
 */
import com.fenvolio.dm.router.api.ClientConfiguration;
import com.fenvolio.dm.router.api.ConnectionListener;
import com.fenvolio.dm.router.api.Message;
import com.fenvolio.dm.router.api.MessageListener;
import com.fenvolio.dm.router.api.MessageRouterClient;
import com.fenvolio.dm.router.api.RouterEventListener;
import com.fenvolio.dm.router.impl.smr.SMRMessageRouterClient;

import java.util.concurrent.CountDownLatch;

/**
 * Example: two clients of the router at localhost:7001 (the stub router of stubs/, over TLS).
 * Once the router tells Alice that Bob is there, Alice sends Bob a message and waits for the
 * router's ack; Bob asks Alice a question with sendAndReceive and Alice's listener answers it.
 */
public class RouterExample {

    public static void main(String[] args) throws Exception {
        final MessageRouterClient alice = connect("alice");
        final CountDownLatch bobArrived = new CountDownLatch(1);
        // Registered before bob connects so that the router's connect event for bob is not missed
        // while no listener is in place.
        alice.addRouterEventListener(new RouterEventListener() {
            public void onEntityConnect(String entity, String router) {
                if ("bob".equals(entity)) bobArrived.countDown();
            }
            public void onEntityDisconnect(String entity, String router) {}
        });
        final MessageRouterClient bob = connect("bob");
        // Has no timeout: if the router never reports bob, main blocks here forever.
        bobArrived.await();

        bob.addMessageListener(new MessageListener() {
            public void onMessage(Message m) {
                System.out.println("bob got: " + m.getPayload() + " from " + m.getSender());
            }
        });
        alice.addMessageListener(new MessageListener() {
            public void onMessage(Message m) {
                System.out.println("alice got: " + m.getPayload() + " from " + m.getSender());
                Message answer = alice.create();
                answer.setDestinations(m.getSender());
                // Copying the sender's correlation id ("question-1" in this run) is what lets
                // bob's sendAndReceive match this answer to its question.
                answer.setCorrelationId(m.getCorrelationId());
                answer.setObjectPayload("42");
                alice.send(answer);
            }
        });

        Message hello = alice.create();
        hello.setDestinations("bob");
        hello.setObjectPayload("hello bob");
        hello.setAck(5000);
        alice.send(hello);
        // Printed only after send returns, which with the ack set at 50 means the router has
        // acked.
        System.out.println("alice: the router acked 'hello bob'");

        Message question = bob.create();
        question.setDestinations("alice");
        question.setCorrelationId("question-1");
        question.setObjectPayload("what is the answer?");
        // Blocks until a message with the same correlation id arrives or 5000 ms pass.
        Message reply = bob.sendAndReceive(question, 5000);
        System.out.println("bob got the reply: " + reply.getPayload() + " from " + reply.getSender());

        alice.disconnect();
        bob.disconnect();
        // Ends the JVM even if client threads are still running.
        System.exit(0);
    }

    /** Configures a client with the stub's key stores, connects it and waits for success. */
    static MessageRouterClient connect(String identity) throws Exception {
        ClientConfiguration config = new ClientConfiguration();
        config.setLocation("localhost:7001");
        config.setIdentity(identity);
        config.setKeyStorePath("stubs/keys/client.p12");
        config.setKeyStorePassword("changeit");
        config.setTrustStorePath("stubs/keys/trust.jks");
        config.setTrustStorePassword("changeit");

        // Only a success counts this down, so after a failure that is printed, await() at 87 never
        // returns.
        final CountDownLatch connected = new CountDownLatch(1);
        MessageRouterClient client = new SMRMessageRouterClient(config);
        client.addConnectionListener(new ConnectionListener() {
            public void onConnectionSuccess() {
                connected.countDown();
            }
            public void onConnectionFailure(Throwable t) {
                System.out.println(identity + ": connection failure " + t);
            }
        });
        client.connect();
        connected.await();
        System.out.println(identity + ": connected");
        return client;
    }
}
