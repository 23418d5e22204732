/*
 * Host part of the VPN device stand-in (see stubs/host/.../ShadowVpnServiceBuilder.java): makes a
 * connected pair of packet sockets and puts its two ends on the given descriptor numbers, so that
 * the tunnel device handed out by establish() has another end that a test can use.
 */
#include <jni.h>
#include <sys/socket.h>
#include <unistd.h>

JNIEXPORT jint JNICALL
Java_com_syneren_tunneling_host_ShadowVpnServiceBuilder_socketPair(JNIEnv *env, jclass cls,
                                                                   jint device, jint peer) {
    int pair[2];
    if (socketpair(AF_UNIX, SOCK_SEQPACKET, 0, pair) != 0) {
        return -1;
    }
    int result = dup2(pair[0], device) < 0 || dup2(pair[1], peer) < 0 ? -1 : 0;
    close(pair[0]);
    close(pair[1]);
    return result;
}
