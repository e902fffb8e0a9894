/*
 * Stand-in for the native library jnizayan, which can't be had: the natives that
 * com.selsafen.sip.media.RtpPlayer calls, sending and receiving G.711 u-law RTP audio
 * and RFC 4733 telephone events over UDP.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <string.h>
#include <sys/random.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define SESSIONS 64
#define SAMPLES 4096

static struct session {
	int fd, pt;
	unsigned short seq;
	unsigned ts, event_ts, ssrc;
	struct sockaddr_in peer;
} sessions[SESSIONS];

static struct session *find(jint handle)
{
	return handle >= 0 && handle < SESSIONS && sessions[handle].fd > 0 ? &sessions[handle] : NULL;
}

static unsigned char ulaw(int v)
{
	int sign = v < 0 ? 0x80 : 0, exp = 7;
	if (sign)
		v = -v;
	if (v > 32635)
		v = 32635;
	v += 132;
	while (exp > 0 && !(v & (0x80 << exp)))
		exp--;
	return ~(sign | exp << 4 | ((v >> (exp + 3)) & 0x0f));
}

static short linear(unsigned char u)
{
	u = ~u;
	int t = ((((u & 0x0f) << 3) + 132) << ((u & 0x70) >> 4));
	return u & 0x80 ? 132 - t : t - 132;
}

/* Writes the RTP header and sends it with its payload to the peer. */
static void send_rtp(struct session *s, unsigned char *p, int payload, int pt, int marker, unsigned ts)
{
	unsigned short seq = htons(++s->seq);
	unsigned words[2] = { htonl(ts), htonl(s->ssrc) };
	p[0] = 0x80;
	p[1] = pt | (marker ? 0x80 : 0);
	memcpy(p + 2, &seq, 2);
	memcpy(p + 4, words, 8);
	sendto(s->fd, p, 12 + payload, 0, (struct sockaddr *)&s->peer, sizeof s->peer);
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_prepare(JNIEnv *env, jobject self, jobject what, jshortArray keyTable)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_open(JNIEnv *env, jobject self, jint codec, jint localPort, jint remotePort, jstring remoteBind)
{
	int handle = 0;
	while (find(handle))
		handle++;
	if (handle == SESSIONS)
		return -1;
	struct session *s = &sessions[handle];
	struct sockaddr_in local = { .sin_family = AF_INET, .sin_port = htons(localPort) };
	struct timeval wait = { 0, 100000 };
	const char *address = (*env)->GetStringUTFChars(env, remoteBind, NULL);
	int known = inet_pton(AF_INET, address, &s->peer.sin_addr) == 1;
	(*env)->ReleaseStringUTFChars(env, remoteBind, address);
	int fd = socket(AF_INET, SOCK_DGRAM, 0);
	if (!known || fd < 0 || bind(fd, (struct sockaddr *)&local, sizeof local) < 0) {
		if (fd >= 0)
			close(fd);
		return -1;
	}
	setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &wait, sizeof wait);
	s->fd = fd;
	s->pt = codec & 0xff;
	s->peer.sin_family = AF_INET;
	s->peer.sin_port = htons(remotePort);
	getrandom(&s->ssrc, sizeof s->ssrc, 0);
	return handle;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_encode(JNIEnv *env, jobject self, jint handle, jshortArray pcm, jint offset, jbyteArray out, jint length, jint outSize, jint silence)
{
	struct session *s = find(handle);
	jshort samples[SAMPLES];
	unsigned char packet[12 + SAMPLES];
	if (!s || length <= 0)
		return 0;
	if (length > SAMPLES)
		length = SAMPLES;
	(*env)->GetShortArrayRegion(env, pcm, offset, length, samples);
	if ((*env)->ExceptionCheck(env))
		return 0;
	for (int i = 0; i < length; i++)
		packet[12 + i] = ulaw(samples[i]);
	(*env)->SetByteArrayRegion(env, out, 0, length, (jbyte *)packet + 12);
	send_rtp(s, packet, length, s->pt, 0, s->ts);
	s->ts += length;
	return length;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_decode(JNIEnv *env, jobject self, jint handle, jbyteArray in, jshortArray out, jint silence)
{
	struct session *s = find(handle);
	unsigned char packet[12 + SAMPLES];
	jshort samples[SAMPLES];
	if (!s)
		return 0;
	packet[0] = 0;
	int n = recv(s->fd, packet, sizeof packet, 0);
	int header = 12 + 4 * (packet[0] & 0x0f);
	if (n <= header || (packet[1] & 0x7f) != s->pt)
		return 0;
	n -= header;
	int room = (*env)->GetArrayLength(env, out);
	if (n > room)
		n = room;
	for (int i = 0; i < n; i++)
		samples[i] = linear(packet[header + i]);
	(*env)->SetShortArrayRegion(env, out, 0, n, samples);
	return n;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_close(JNIEnv *env, jobject self, jint handle)
{
	struct session *s = find(handle);
	if (!s)
		return -1;
	close(s->fd);
	memset(s, 0, sizeof *s);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_senddtmf__IISCBB(JNIEnv *env, jobject self, jint handle, jint pt, jshort event, jchar duration, jbyte flags, jbyte volume)
{
	struct session *s = find(handle);
	unsigned char packet[16];
	if (!s)
		return -1;
	if (flags & 0x2)
		s->event_ts = s->ts;
	packet[12] = event;
	packet[13] = (flags & 0x1 ? 0x80 : 0) | (volume & 0x3f);
	packet[14] = duration >> 8;
	packet[15] = duration;
	send_rtp(s, packet, 4, pt, flags & 0x2, s->event_ts);
	return 0;
}
