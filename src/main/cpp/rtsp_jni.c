/*
 * rtsp_jni: the native side of com.mycompany.plugins.rtsp.nativelib.rtsp_jni.
 *
 * FFmpeg pulls the RTSP stream on a thread of its own and hands every H.264 packet (Annex-B) to
 * rtsp_jni.onH264DataReceived, after the stream's SPS/PPS. The same thread decodes the video to
 * keep the latest frame for JPEG snapshots, and copies the packets into an MP4 file while a
 * recording runs.
 *
 * getStatus() codes: STATUS_STOPPED 0, STATUS_PULLING 1, STATUS_FAILED -1 (the stream failed or
 * ended by itself). Every other method returns 1 on success and 0 on failure.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>

#define STATUS_STOPPED 0
#define STATUS_PULLING 1
#define STATUS_FAILED (-1)
#define OPEN_TIMEOUT_US "5000000"

/* Taken by initJNICallback on a Java thread: the pull thread looks nothing up. */
static JavaVM *g_vm;
static jobject g_receiver;
static jmethodID g_on_data;

/* Serialises startPull and stopPull. */
static pthread_mutex_t g_ctl = PTHREAD_MUTEX_INITIALIZER;
/* Guards everything below that both the pull thread and the Java callers touch. */
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

static AVFormatContext *g_in;
static int g_video = -1;
static pthread_t g_thread;
static volatile int g_stop;
static int g_status = STATUS_STOPPED;

static AVCodecContext *g_decoder;
static AVFrame *g_last_frame;

static AVFormatContext *g_out;
static int g_rec_started;
static int64_t g_rec_offset;

static char g_save_dir[4096];

#define JNI_METHOD(ret, name) JNIEXPORT ret JNICALL Java_com_mycompany_plugins_rtsp_nativelib_rtsp_1jni_##name

static int interrupt_cb(void *opaque) {
    (void) opaque;
    return g_stop;
}

static void deliver(JNIEnv *env, const uint8_t *data, int size) {
    pthread_mutex_lock(&g_lock);
    jobject receiver = g_receiver ? (*env)->NewLocalRef(env, g_receiver) : NULL;
    jmethodID on_data = g_on_data;
    pthread_mutex_unlock(&g_lock);
    jbyteArray array = receiver && size > 0 ? (*env)->NewByteArray(env, size) : NULL;
    if (array) {
        (*env)->SetByteArrayRegion(env, array, 0, size, (const jbyte *) data);
        (*env)->CallVoidMethod(env, receiver, on_data, array);
        (*env)->DeleteLocalRef(env, array);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    if (receiver) {
        (*env)->DeleteLocalRef(env, receiver);
    }
}

/* Keeps the newest decoded picture for saveJpgNative. */
static void decode(const AVPacket *pkt, AVFrame *frame) {
    if (!g_decoder || avcodec_send_packet(g_decoder, pkt) < 0) {
        return;
    }
    while (avcodec_receive_frame(g_decoder, frame) == 0) {
        pthread_mutex_lock(&g_lock);
        av_frame_unref(g_last_frame);
        av_frame_move_ref(g_last_frame, frame);
        pthread_mutex_unlock(&g_lock);
    }
}

/* Called with g_lock held: copies the packet into the recording, from its first keyframe on. */
static void record(const AVPacket *pkt) {
    if (!g_out) {
        return;
    }
    if (!g_rec_started) {
        if (!(pkt->flags & AV_PKT_FLAG_KEY)) {
            return;
        }
        g_rec_started = 1;
        g_rec_offset = pkt->dts != AV_NOPTS_VALUE ? pkt->dts : pkt->pts;
    }
    AVPacket *copy = av_packet_clone(pkt);
    if (!copy) {
        return;
    }
    if (copy->pts != AV_NOPTS_VALUE) {
        copy->pts -= g_rec_offset;
    }
    if (copy->dts != AV_NOPTS_VALUE) {
        copy->dts -= g_rec_offset;
    }
    copy->stream_index = 0;
    av_packet_rescale_ts(copy, g_in->streams[g_video]->time_base, g_out->streams[0]->time_base);
    if (av_interleaved_write_frame(g_out, copy) < 0) {
        fprintf(stderr, "rtsp_jni: writing a recorded packet failed\n");
    }
    av_packet_free(&copy);
}

/* Called with g_lock held. */
static int finish_recording(void) {
    if (!g_out) {
        return 0;
    }
    av_write_trailer(g_out);
    avio_closep(&g_out->pb);
    avformat_free_context(g_out);
    g_out = NULL;
    return 1;
}

static void *pull_thread(void *arg) {
    (void) arg;
    JNIEnv *env = NULL;
    (*g_vm)->AttachCurrentThread(g_vm, (void **) &env, NULL);
    AVCodecParameters *par = g_in->streams[g_video]->codecpar;
    deliver(env, par->extradata, par->extradata_size);

    AVPacket *pkt = av_packet_alloc();
    AVFrame *frame = av_frame_alloc();
    while (!g_stop) {
        if (av_read_frame(g_in, pkt) < 0) {
            if (!g_stop) {
                pthread_mutex_lock(&g_lock);
                g_status = STATUS_FAILED;
                pthread_mutex_unlock(&g_lock);
            }
            break;
        }
        if (pkt->stream_index == g_video) {
            deliver(env, pkt->data, pkt->size);
            decode(pkt, frame);
            pthread_mutex_lock(&g_lock);
            record(pkt);
            pthread_mutex_unlock(&g_lock);
        }
        av_packet_unref(pkt);
    }
    av_frame_free(&frame);
    av_packet_free(&pkt);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

/* Finishes a recording and frees the input and its decoder. */
static void close_input(void) {
    pthread_mutex_lock(&g_lock);
    finish_recording();
    avformat_close_input(&g_in);
    avcodec_free_context(&g_decoder);
    av_frame_free(&g_last_frame);
    g_video = -1;
    g_status = STATUS_STOPPED;
    pthread_mutex_unlock(&g_lock);
}

/* Called with g_ctl held: ends the pull thread and frees the input. 1 if there was one. */
static int stop_pull_locked(void) {
    if (!g_in) {
        return 0;
    }
    g_stop = 1;
    pthread_join(g_thread, NULL);
    close_input();
    return 1;
}

/* A relative path goes under the folder given to setSaveDirNative. */
static void resolve_path(JNIEnv *env, jstring jpath, char *out, size_t size) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    pthread_mutex_lock(&g_lock);
    if (path[0] != '/' && g_save_dir[0]) {
        snprintf(out, size, "%s/%s", g_save_dir, path);
    } else {
        snprintf(out, size, "%s", path);
    }
    pthread_mutex_unlock(&g_lock);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
}

static int write_jpeg(const AVFrame *frame, const char *path) {
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_MJPEG);
    AVCodecContext *enc = avcodec_alloc_context3(codec);
    AVPacket *pkt = av_packet_alloc();
    int ok = 0;
    enc->width = frame->width;
    enc->height = frame->height;
    enc->pix_fmt = frame->format;
    enc->color_range = frame->color_range;
    enc->time_base = (AVRational) {1, 25};
    /* The decoder gives limited-range YUV, which the MJPEG encoder takes only like this. */
    enc->strict_std_compliance = FF_COMPLIANCE_UNOFFICIAL;
    if (avcodec_open2(enc, codec, NULL) == 0 && avcodec_send_frame(enc, frame) == 0
            && avcodec_receive_packet(enc, pkt) == 0) {
        FILE *file = fopen(path, "wb");
        if (file) {
            ok = fwrite(pkt->data, 1, pkt->size, file) == (size_t) pkt->size;
            ok = fclose(file) == 0 && ok;
        }
    }
    av_packet_free(&pkt);
    avcodec_free_context(&enc);
    return ok;
}

JNI_METHOD(void, initJNICallback)(JNIEnv *env, jobject thiz) {
    (*env)->GetJavaVM(env, &g_vm);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID on_data = (*env)->GetMethodID(env, cls, "onH264DataReceived", "([B)V");
    jobject receiver = (*env)->NewGlobalRef(env, thiz);
    pthread_mutex_lock(&g_lock);
    jobject old = g_receiver;
    g_on_data = on_data;
    g_receiver = receiver;
    pthread_mutex_unlock(&g_lock);
    if (old) {
        (*env)->DeleteGlobalRef(env, old);
    }
}

JNI_METHOD(jint, startPull)(JNIEnv *env, jobject thiz, jstring jurl) {
    (void) thiz;
    if (!jurl || (*env)->GetStringUTFLength(env, jurl) == 0) {
        return 0;
    }
    pthread_mutex_lock(&g_ctl);
    pthread_mutex_lock(&g_lock);
    int pulling = g_in && g_status != STATUS_FAILED;
    pthread_mutex_unlock(&g_lock);
    if (pulling) {
        pthread_mutex_unlock(&g_ctl);
        return 0;
    }
    stop_pull_locked();
    avformat_network_init();

    const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
    AVFormatContext *in = avformat_alloc_context();
    in->interrupt_callback.callback = interrupt_cb;
    AVDictionary *options = NULL;
    av_dict_set(&options, "rtsp_transport", "tcp", 0);
    av_dict_set(&options, "timeout", OPEN_TIMEOUT_US, 0);
    g_stop = 0;
    int ret = avformat_open_input(&in, url, NULL, &options);
    av_dict_free(&options);
    (*env)->ReleaseStringUTFChars(env, jurl, url);
    int video = -1;
    if (ret == 0 && avformat_find_stream_info(in, NULL) >= 0) {
        video = av_find_best_stream(in, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
    }
    if (video < 0 || in->streams[video]->codecpar->codec_id != AV_CODEC_ID_H264) {
        fprintf(stderr, "rtsp_jni: no H.264 video could be opened\n");
        avformat_close_input(&in);
        pthread_mutex_unlock(&g_ctl);
        return 0;
    }

    const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_H264);
    AVCodecContext *decoder = avcodec_alloc_context3(codec);
    if (avcodec_parameters_to_context(decoder, in->streams[video]->codecpar) < 0
            || avcodec_open2(decoder, codec, NULL) < 0) {
        avcodec_free_context(&decoder);
    }
    pthread_mutex_lock(&g_lock);
    g_in = in;
    g_video = video;
    g_decoder = decoder;
    g_last_frame = av_frame_alloc();
    g_status = STATUS_PULLING;
    pthread_mutex_unlock(&g_lock);
    int started = pthread_create(&g_thread, NULL, pull_thread, NULL) == 0;
    if (!started) {
        close_input();
    }
    pthread_mutex_unlock(&g_ctl);
    return started;
}

JNI_METHOD(jint, stopPull)(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&g_ctl);
    int stopped = stop_pull_locked();
    pthread_mutex_unlock(&g_ctl);
    return stopped;
}

JNI_METHOD(jint, getStatus)(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&g_lock);
    int status = g_status;
    pthread_mutex_unlock(&g_lock);
    return status;
}

JNI_METHOD(jint, saveJpgNative)(JNIEnv *env, jobject thiz, jstring jpath) {
    (void) thiz;
    char path[4096];
    resolve_path(env, jpath, path, sizeof(path));
    pthread_mutex_lock(&g_lock);
    AVFrame *frame = g_last_frame && g_last_frame->data[0] ? av_frame_clone(g_last_frame) : NULL;
    pthread_mutex_unlock(&g_lock);
    if (!frame) {
        fprintf(stderr, "rtsp_jni: no frame decoded yet\n");
        return 0;
    }
    int ok = write_jpeg(frame, path);
    av_frame_free(&frame);
    return ok;
}

JNI_METHOD(jint, saveMp4Native)(JNIEnv *env, jobject thiz, jstring jpath) {
    (void) thiz;
    char path[4096];
    resolve_path(env, jpath, path, sizeof(path));
    int ok = 0;
    pthread_mutex_lock(&g_lock);
    if (g_status == STATUS_PULLING && !g_out) {
        AVFormatContext *out = NULL;
        avformat_alloc_output_context2(&out, NULL, "mp4", path);
        AVStream *stream = out ? avformat_new_stream(out, NULL) : NULL;
        if (stream && avcodec_parameters_copy(stream->codecpar, g_in->streams[g_video]->codecpar) >= 0) {
            stream->codecpar->codec_tag = 0;
            stream->time_base = g_in->streams[g_video]->time_base;
            if (avio_open(&out->pb, path, AVIO_FLAG_WRITE) >= 0) {
                ok = avformat_write_header(out, NULL) >= 0;
                if (!ok) {
                    avio_closep(&out->pb);
                }
            }
        }
        if (ok) {
            g_out = out;
            g_rec_started = 0;
        } else {
            avformat_free_context(out);
        }
    }
    pthread_mutex_unlock(&g_lock);
    return ok;
}

JNI_METHOD(jint, stopRecordMp4)(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&g_lock);
    int stopped = finish_recording();
    pthread_mutex_unlock(&g_lock);
    return stopped;
}

JNI_METHOD(jint, isRecording)(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&g_lock);
    int recording = g_out != NULL;
    pthread_mutex_unlock(&g_lock);
    return recording;
}

JNI_METHOD(jint, setSaveDirNative)(JNIEnv *env, jobject thiz, jstring jdir) {
    (void) thiz;
    const char *dir = (*env)->GetStringUTFChars(env, jdir, NULL);
    struct stat st;
    int ok = stat(dir, &st) == 0 && S_ISDIR(st.st_mode) && access(dir, W_OK) == 0
            && strlen(dir) < sizeof(g_save_dir);
    if (ok) {
        pthread_mutex_lock(&g_lock);
        strcpy(g_save_dir, dir);
        pthread_mutex_unlock(&g_lock);
    }
    (*env)->ReleaseStringUTFChars(env, jdir, dir);
    return ok;
}
