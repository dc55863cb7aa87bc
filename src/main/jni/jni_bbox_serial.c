/*
 * libjni_bbox_serial: natives of com.pelnelio.device.serial.SerialPort over termios.
 *
 * SerialPort keeps no descriptor field, so each open port's descriptor is kept here against a
 * weak reference to its SerialPort object.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

#define MAX_PORTS 16

static struct {
    jweak owner;
    int fd;
} ports[MAX_PORTS];

static void throw_io(JNIEnv *env, const char *what) {
    char msg[256];
    snprintf(msg, sizeof(msg), "%s: %s", what, strerror(errno));
    jclass cls = (*env)->FindClass(env, "java/io/IOException");
    if (cls != NULL) (*env)->ThrowNew(env, cls, msg);
}

static int find_slot(JNIEnv *env, jobject thiz) {
    for (int i = 0; i < MAX_PORTS; i++) {
        if (ports[i].owner != NULL && (*env)->IsSameObject(env, ports[i].owner, thiz)) return i;
    }
    return -1;
}

static int port_fd(JNIEnv *env, jobject thiz) {
    int slot = find_slot(env, thiz);
    return slot < 0 ? -1 : ports[slot].fd;
}

static void release_slot(JNIEnv *env, int slot) {
    close(ports[slot].fd);
    (*env)->DeleteWeakGlobalRef(env, ports[slot].owner);
    ports[slot].owner = NULL;
}

static speed_t to_speed(jint speed) {
    switch (speed) {
        case 1200: return B1200;
        case 2400: return B2400;
        case 4800: return B4800;
        case 9600: return B9600;
        case 19200: return B19200;
        case 38400: return B38400;
        case 57600: return B57600;
        case 115200: return B115200;
        case 230400: return B230400;
        case 460800: return B460800;
        case 500000: return B500000;
        case 576000: return B576000;
        case 921600: return B921600;
        case 1000000: return B1000000;
        case 1152000: return B1152000;
        case 1500000: return B1500000;
        case 2000000: return B2000000;
        case 3000000: return B3000000;
        case 4000000: return B4000000;
        default: return B0;
    }
}

/* Opens path raw (8N1, no flow control) at speed; read() blocks until at least one byte. */
JNIEXPORT void JNICALL
Java_com_pelnelio_device_serial_SerialPort_native_1open(
        JNIEnv *env, jobject thiz, jstring path, jint speed) {
    speed_t baud = to_speed(speed);
    if (baud == B0) {
        errno = EINVAL;
        throw_io(env, "unsupported speed");
        return;
    }
    const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
    if (cpath == NULL) return;
    /* O_NONBLOCK so a modem line without carrier does not hold up open(); cleared below. */
    int fd = open(cpath, O_RDWR | O_NOCTTY | O_NONBLOCK);
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    if (fd < 0) {
        throw_io(env, "open");
        return;
    }
    struct termios tio;
    if (fcntl(fd, F_SETFL, 0) < 0 || tcgetattr(fd, &tio) < 0) {
        throw_io(env, "configure");
        close(fd);
        return;
    }
    cfmakeraw(&tio);
    tio.c_cflag |= CLOCAL | CREAD;
    tio.c_cflag &= ~CRTSCTS;
    tio.c_cc[VMIN] = 1;
    tio.c_cc[VTIME] = 0;
    if (cfsetispeed(&tio, baud) < 0 || cfsetospeed(&tio, baud) < 0
            || tcsetattr(fd, TCSANOW, &tio) < 0) {
        throw_io(env, "configure");
        close(fd);
        return;
    }
    tcflush(fd, TCIOFLUSH);

    int slot = find_slot(env, thiz);
    if (slot >= 0) release_slot(env, slot);
    for (slot = 0; slot < MAX_PORTS && ports[slot].owner != NULL; slot++) {
    }
    if (slot == MAX_PORTS) {
        close(fd);
        errno = EMFILE;
        throw_io(env, "open");
        return;
    }
    ports[slot].owner = (*env)->NewWeakGlobalRef(env, thiz);
    ports[slot].fd = fd;
}

JNIEXPORT void JNICALL
Java_com_pelnelio_device_serial_SerialPort_native_1close(JNIEnv *env, jobject thiz) {
    int slot = find_slot(env, thiz);
    if (slot >= 0) release_slot(env, slot);
}

JNIEXPORT jint JNICALL
Java_com_pelnelio_device_serial_SerialPort_native_1read(
        JNIEnv *env, jobject thiz, jbyteArray buffer, jint length) {
    int fd = port_fd(env, thiz);
    if (fd < 0) {
        errno = EBADF;
        throw_io(env, "read");
        return -1;
    }
    if (length > (*env)->GetArrayLength(env, buffer)) length = (*env)->GetArrayLength(env, buffer);
    if (length <= 0) return 0;
    jbyte *tmp = malloc((size_t) length);
    if (tmp == NULL) {
        throw_io(env, "read");
        return -1;
    }
    ssize_t n;
    do {
        n = read(fd, tmp, (size_t) length);
    } while (n < 0 && errno == EINTR);
    if (n < 0) {
        throw_io(env, "read");
    } else {
        (*env)->SetByteArrayRegion(env, buffer, 0, (jsize) n, tmp);
    }
    free(tmp);
    return (jint) n;
}

JNIEXPORT void JNICALL
Java_com_pelnelio_device_serial_SerialPort_native_1write(
        JNIEnv *env, jobject thiz, jbyteArray cmd, jint length) {
    int fd = port_fd(env, thiz);
    if (fd < 0) {
        errno = EBADF;
        throw_io(env, "write");
        return;
    }
    if (length > (*env)->GetArrayLength(env, cmd)) length = (*env)->GetArrayLength(env, cmd);
    if (length <= 0) return;
    jbyte *data = (*env)->GetByteArrayElements(env, cmd, NULL);
    if (data == NULL) return;
    jint done = 0;
    while (done < length) {
        ssize_t n = write(fd, data + done, (size_t) (length - done));
        if (n < 0) {
            if (errno == EINTR) continue;
            throw_io(env, "write");
            break;
        }
        done += (jint) n;
    }
    (*env)->ReleaseByteArrayElements(env, cmd, data, JNI_ABORT);
}

JNIEXPORT void JNICALL
Java_com_pelnelio_device_serial_SerialPort_native_1send_1break(JNIEnv *env, jobject thiz) {
    int fd = port_fd(env, thiz);
    if (fd >= 0) tcsendbreak(fd, 0);
}
