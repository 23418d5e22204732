/*
 * Stand-in for libapsinative, the native tunnel engine behind TunnelService's native methods
 * (the real engine can't be had here). It is plain but real: init keeps the server's address,
 * connect opens a TCP connection to it, runEventLoop relays bytes between the tunnel device and
 * that connection and measures the rate each way. Error codes are Constants' tunnel errors.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define FN(name) Java_com_syneren_tunneling_api_TunnelService_##name

/* Constants' tunnel error codes */
#define ERROR_INVALID_SERVER_IP (-2)
#define ERROR_CONNECT_FAILED (-3)
#define ERROR_GET_IP_FAILED (-4)
#define ERROR_START_CLIENT (-6)

#define CONNECT_TIMEOUT_MS 5000

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct sockaddr_storage server;
static socklen_t server_len;
static int sock = -1;
static int stopped = 0;
static int stop_requested = 0;
static int loop_running = 0;
static int wake[2] = {-1, -1};
static int last_error = 0;
static double gauge = 0;
static char tunnel_ip4[INET_ADDRSTRLEN], tunnel_ip6[INET6_ADDRSTRLEN];
static double read_rate = 0, written_rate = 0;

static double now_seconds(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static void drain_wake(void) {
    char buf[64];
    while (read(wake[0], buf, sizeof buf) > 0) {
    }
}

/* Parses a numeric IPv4 or IPv6 address and port into server. */
static int parse_server(const char *ip, int port) {
    struct sockaddr_in *v4 = (struct sockaddr_in *) &server;
    struct sockaddr_in6 *v6 = (struct sockaddr_in6 *) &server;
    memset(&server, 0, sizeof server);
    if (inet_pton(AF_INET, ip, &v4->sin_addr) == 1) {
        v4->sin_family = AF_INET;
        v4->sin_port = htons(port);
        server_len = sizeof *v4;
        return 0;
    }
    if (inet_pton(AF_INET6, ip, &v6->sin6_addr) == 1) {
        v6->sin6_family = AF_INET6;
        v6->sin6_port = htons(port);
        server_len = sizeof *v6;
        return 0;
    }
    return -1;
}

JNIEXPORT jint JNICALL FN(init)(JNIEnv *env, jclass cls, jstring ip, jstring port, jstring logLevel) {
    const char *ip_chars = (*env)->GetStringUTFChars(env, ip, NULL);
    const char *port_chars = (*env)->GetStringUTFChars(env, port, NULL);
    int result;
    pthread_mutex_lock(&lock);
    if (wake[0] < 0 && pipe(wake) == 0) {
        fcntl(wake[0], F_SETFL, O_NONBLOCK);
    }
    drain_wake();
    stopped = 0;
    stop_requested = 0;
    last_error = 0;
    result = parse_server(ip_chars, atoi(port_chars)) == 0 ? 0 : (last_error = ERROR_INVALID_SERVER_IP);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, ip, ip_chars);
    (*env)->ReleaseStringUTFChars(env, port, port_chars);
    return result;
}

/* Waits for a non-blocking connect to finish; 0 or the error number. */
static int wait_connected(int fd) {
    struct pollfd pfd = {fd, POLLOUT, 0};
    int err = ETIMEDOUT;
    socklen_t err_len = sizeof err;
    if (poll(&pfd, 1, CONNECT_TIMEOUT_MS) == 1) {
        getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &err_len);
    }
    return err;
}

/* Opens the TCP connection to the server: 0 when connected, -1 when it can't, -2 once stopped. */
JNIEXPORT jint JNICALL FN(connect)(JNIEnv *env, jclass cls) {
    struct sockaddr_storage target, local;
    socklen_t target_len, local_len = sizeof local;
    int fd, err = 0, port;

    pthread_mutex_lock(&lock);
    if (stopped) {
        pthread_mutex_unlock(&lock);
        return -2;
    }
    if (sock >= 0) {
        pthread_mutex_unlock(&lock);
        return 0;
    }
    target = server;
    target_len = server_len;
    pthread_mutex_unlock(&lock);

    fd = socket(target.ss_family, SOCK_STREAM, 0);
    if (fd < 0) {
        err = errno;
    } else {
        fcntl(fd, F_SETFL, O_NONBLOCK);
        if (connect(fd, (struct sockaddr *) &target, target_len) < 0) {
            err = errno == EINPROGRESS ? wait_connected(fd) : errno;
        }
    }
    if (err != 0) {
        if (fd >= 0) {
            close(fd);
        }
        pthread_mutex_lock(&lock);
        last_error = ERROR_CONNECT_FAILED;
        pthread_mutex_unlock(&lock);
        return -1;
    }
    fcntl(fd, F_SETFL, 0);

    /* The tunnel's own addresses are taken from the connection's local port. */
    getsockname(fd, (struct sockaddr *) &local, &local_len);
    port = ntohs(local.ss_family == AF_INET ? ((struct sockaddr_in *) &local)->sin_port
                                            : ((struct sockaddr_in6 *) &local)->sin6_port);
    pthread_mutex_lock(&lock);
    if (stopped) {
        pthread_mutex_unlock(&lock);
        close(fd);
        return -2;
    }
    snprintf(tunnel_ip4, sizeof tunnel_ip4, "10.8.%d.%d", port >> 8, port & 0xff);
    snprintf(tunnel_ip6, sizeof tunnel_ip6, "fd00::a08:%x", port);
    sock = fd;
    last_error = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

/* Relays between the tunnel device and the server until stopped or until the server closes. */
JNIEXPORT jint JNICALL FN(runEventLoop)(JNIEnv *env, jclass cls, jint tunFd) {
    char buf[65536];
    struct pollfd fds[3];
    long long window_read = 0, window_written = 0;
    double window_start = now_seconds(), elapsed;
    int device, server_fd, open = 1;
    ssize_t n;

    pthread_mutex_lock(&lock);
    if (sock < 0 || stop_requested || loop_running) {
        last_error = ERROR_START_CLIENT;
        pthread_mutex_unlock(&lock);
        return ERROR_START_CLIENT;
    }
    loop_running = 1;
    server_fd = sock;
    pthread_mutex_unlock(&lock);

    /* A copy of the device descriptor, so that closing the caller's one can't hit the loop. */
    device = dup(tunFd);
    fds[0].fd = device;
    fds[1].fd = server_fd;
    fds[2].fd = wake[0];
    fds[0].events = fds[1].events = fds[2].events = POLLIN;
    while (open) {
        if (poll(fds, 3, 200) < 0 && errno != EINTR) {
            break;
        }
        if (fds[2].revents) {
            break;
        }
        if (fds[0].revents) {
            n = read(device, buf, sizeof buf);
            if (n <= 0 || write(server_fd, buf, n) != n) {
                open = 0;
            } else {
                window_written += n;
            }
        }
        if (fds[1].revents) {
            n = read(server_fd, buf, sizeof buf);
            if (n <= 0) {
                open = 0;
            } else if (write(device, buf, n) == n) {
                window_read += n;
            }
        }
        elapsed = now_seconds() - window_start;
        if (elapsed >= 1.0) {
            pthread_mutex_lock(&lock);
            read_rate = window_read * 8 / 1e6 / elapsed;
            written_rate = window_written * 8 / 1e6 / elapsed;
            pthread_mutex_unlock(&lock);
            window_read = window_written = 0;
            window_start = now_seconds();
        }
    }
    close(device);

    pthread_mutex_lock(&lock);
    close(server_fd);
    sock = -1;
    loop_running = 0;
    read_rate = written_rate = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

static void request_stop(void) {
    stop_requested = 1;
    if (wake[1] >= 0) {
        (void) !write(wake[1], "s", 1);
    }
}

JNIEXPORT void JNICALL FN(stopEventLoop)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    request_stop();
    pthread_mutex_unlock(&lock);
}

/* Stops the loop and closes the connection; connect answers -2 until the next init. */
JNIEXPORT jint JNICALL FN(processKill)(JNIEnv *env, jclass cls, jboolean isBackgroundProcessing) {
    pthread_mutex_lock(&lock);
    stopped = 1;
    request_stop();
    /* A running loop closes the connection itself when it ends. */
    if (!loop_running && sock >= 0) {
        close(sock);
        sock = -1;
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

static jstring rate_string(JNIEnv *env, double *rate) {
    char text[32];
    pthread_mutex_lock(&lock);
    snprintf(text, sizeof text, "%.2f", *rate);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL FN(getBytesRead)(JNIEnv *env, jclass cls) {
    return rate_string(env, &read_rate);
}

JNIEXPORT jstring JNICALL FN(getBytesWritten)(JNIEnv *env, jclass cls) {
    return rate_string(env, &written_rate);
}

JNIEXPORT jint JNICALL FN(setEstimatedGaugeLoss)(JNIEnv *env, jclass cls, jdouble score) {
    pthread_mutex_lock(&lock);
    gauge = score;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jdouble JNICALL FN(getEstimatedGaugeLoss)(JNIEnv *env, jclass cls) {
    return gauge;
}

JNIEXPORT jfloat JNICALL FN(getEstimatedLoss)(JNIEnv *env, jclass cls, jint score) {
    return (jfloat) gauge;
}

JNIEXPORT jint JNICALL FN(getErrorStatus)(JNIEnv *env, jclass cls) {
    return last_error;
}

static jobjectArray string_array(JNIEnv *env, int count) {
    return (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
}

/* The tunnel's addresses, IPv4 at 0 and IPv6 at 1; both empty until connect has succeeded. */
JNIEXPORT jobjectArray JNICALL FN(getIp)(JNIEnv *env, jclass cls) {
    jobjectArray result = string_array(env, 2);
    pthread_mutex_lock(&lock);
    if (sock < 0) {
        last_error = ERROR_GET_IP_FAILED;
    }
    (*env)->SetObjectArrayElement(env, result, 0, (*env)->NewStringUTF(env, sock >= 0 ? tunnel_ip4 : ""));
    (*env)->SetObjectArrayElement(env, result, 1, (*env)->NewStringUTF(env, sock >= 0 ? tunnel_ip6 : ""));
    pthread_mutex_unlock(&lock);
    return result;
}

/*
 * The routes that cover the whole address space but the given address: for each prefix length p,
 * the block of length p that holds the address with bit p-1 flipped. Route i has prefix
 * bits-i for IPv4 and i+1 for IPv6, as TunnelConnection adds them.
 */
static jobjectArray included_routes(JNIEnv *env, jstring ip, int family) {
    int bytes = family == AF_INET ? 4 : 16, bits = bytes * 8;
    unsigned char address[16], route[16];
    char text[INET6_ADDRSTRLEN];
    const char *ip_chars = (*env)->GetStringUTFChars(env, ip, NULL);
    int ok = inet_pton(family, ip_chars, address) == 1;
    jobjectArray result;
    (*env)->ReleaseStringUTFChars(env, ip, ip_chars);
    if (!ok) {
        return string_array(env, 0);
    }
    result = string_array(env, bits);
    for (int i = 0; i < bits; i++) {
        int prefix = family == AF_INET ? bits - i : i + 1;
        memcpy(route, address, bytes);
        route[(prefix - 1) / 8] ^= 0x80 >> ((prefix - 1) % 8);
        for (int bit = prefix; bit < bits; bit++) {
            route[bit / 8] &= ~(0x80 >> (bit % 8));
        }
        inet_ntop(family, route, text, sizeof text);
        (*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, text));
    }
    return result;
}

JNIEXPORT jobjectArray JNICALL FN(getIpv4IncludedRoutes)(JNIEnv *env, jclass cls, jstring ip) {
    return included_routes(env, ip, AF_INET);
}

JNIEXPORT jobjectArray JNICALL FN(getIpv6IncludedRoutes)(JNIEnv *env, jclass cls, jstring ip) {
    return included_routes(env, ip, AF_INET6);
}
