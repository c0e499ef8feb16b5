// Stand-in for the native AsusBPM heart-rate kernel (libAsusBPM.so), which can't be had. It
// implements the JNI methods of com.teltario.asusheartbeat.AsusBPM that MainActivity calls, and
// it measures for real: it finds the face (front camera, OpenCV Haar cascade) or a finger over the
// lens (back camera, a bright red frame) in NV21 preview frames, takes one brightness sample per
// frame while measuring, and turns each window of samples into a rate from the autocorrelation
// peak of the detrended signal. Status codes are MainActivity's ASUSBPM_* constants.
//
// JNI_OnLoad makes the kernel's single state and stores its address in AsusBPM.mNativeObj, the
// handle every call passes first. One mutex guards the state, because MainActivity reads results
// from an AsyncTask while frames still arrive on the main thread.

#include <jni.h>

#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/objdetect.hpp>

#include <algorithm>
#include <cmath>
#include <cstdint>
#include <mutex>
#include <vector>

namespace {

// MainActivity's ASUSBPM_* status codes.
const int STATUS_WAIT = 0;  // a window is still filling; also LESS_THAN_40 as a rate
const int STATUS_MEASURE = 1;
const int STATUS_COMPLETE = -1;
const int STATUS_FACE_NOT_DETECTED = 1000;
const int STATUS_TARGET_MISSING = 2000;
const double RATE_NOISE = 2500;  // DATA_NOISE

// A measurement is 3 consecutive windows (3 x 5 s): each but the last answers STATUS_MEASURE, the
// last STATUS_COMPLETE. Funny mode ends itself on the first STATUS_MEASURE.
const int WINDOWS = 3;
const double MIN_BPM = 40, MAX_BPM = 200;
// A window whose best autocorrelation peak is weaker than this has no clear period.
const double MIN_PEAK = 0.6;
// The finger test for the back camera: mean Cr and mean luma of the whole frame.
const double FINGER_MIN_V = 150, FINGER_MIN_Y = 40;
// Face detection works on frames shrunk to about this width; the smallest face is 60 px at 640.
// The finer pyramid step (1.1) finds faces that 1.2 misses at this size.
const double DETECT_WIDTH = 320;
const int DETECT_MIN_FACE = 30;
const double DETECT_STEP = 1.1;
// While measuring, the face counts as present if its thumbnail still matches this well.
const int THUMB_SIZE = 16;
const double THUMB_MIN_MATCH = 0.8;

struct Kernel {
    std::mutex lock;
    cv::CascadeClassifier face;
    int width = 0, height = 0;
    double fps = 30;
    // Front camera: turning a frame this many degrees anticlockwise makes the face upright.
    int rotation = 0;
    int windowFrames = 150;
    bool front = true;

    bool haveTarget = false;
    cv::Rect target;  // face or whole frame, in frame pixels
    cv::Mat thumb;    // the face's normalised thumbnail, taken when it was found
    std::vector<uint8_t> frame;

    std::vector<double> samples;  // the window being filled
    std::vector<double> rates;    // one per finished window: bpm or RATE_NOISE
    bool finished = false;
};

Kernel* g_kernel = nullptr;

// The state a handle points to. A handle of 0 (mNativeObj left unset, e.g. when JNI_OnLoad could
// not see the class) falls back to the one state JNI_OnLoad made.
Kernel& kernelFor(jlong handle)
{
    return handle != 0 ? *reinterpret_cast<Kernel*>(static_cast<intptr_t>(handle)) : *g_kernel;
}

// Copies the frame into k.frame. A frame shorter than the luma plane (or, for the back camera,
// the whole NV21 image) is refused.
bool copyFrame(JNIEnv* env, jbyteArray data, Kernel& k)
{
    if (data == nullptr || k.width <= 0 || k.height <= 0) {
        return false;
    }
    size_t luma = static_cast<size_t>(k.width) * k.height;
    size_t need = k.front ? luma : luma + luma / 2;
    size_t length = static_cast<size_t>(env->GetArrayLength(data));
    if (length < need) {
        return false;
    }
    k.frame.resize(need);
    env->GetByteArrayRegion(data, 0, static_cast<jsize>(need),
                            reinterpret_cast<jbyte*>(k.frame.data()));
    return true;
}

cv::Mat lumaOf(Kernel& k)
{
    return cv::Mat(k.height, k.width, CV_8UC1, k.frame.data());
}

// Mean luma and mean V (Cr) of an NV21 frame; the chroma plane interleaves V, U.
void frameMeans(const Kernel& k, double& meanY, double& meanV)
{
    size_t luma = static_cast<size_t>(k.width) * k.height;
    uint64_t sumY = 0, sumV = 0;
    for (size_t i = 0; i < luma; i++) {
        sumY += k.frame[i];
    }
    size_t pairs = luma / 4;
    for (size_t i = 0; i < pairs; i++) {
        sumV += k.frame[luma + 2 * i];
    }
    meanY = static_cast<double>(sumY) / luma;
    meanV = static_cast<double>(sumV) / pairs;
}

bool isFinger(double meanY, double meanV)
{
    return meanV >= FINGER_MIN_V && meanY >= FINGER_MIN_Y;
}

// Turns grey upright, runs the face cascade on it shrunk by scale and maps the hits back into
// grey's own pixel coordinates.
std::vector<cv::Rect> findFaces(Kernel& k, const cv::Mat& grey, double scale, int minSide,
                                int maxSide, int neighbours)
{
    std::vector<cv::Rect> found;
    if (k.face.empty()) {
        return found;
    }
    cv::Mat small, upright, equalised;
    if (scale < 1.0) {
        cv::resize(grey, small, cv::Size(), scale, scale, cv::INTER_AREA);
    } else {
        scale = 1.0;
        small = grey;
    }
    switch (k.rotation) {
        case 90: cv::rotate(small, upright, cv::ROTATE_90_COUNTERCLOCKWISE); break;
        case 180: cv::rotate(small, upright, cv::ROTATE_180); break;
        case 270: cv::rotate(small, upright, cv::ROTATE_90_CLOCKWISE); break;
        default: upright = small; break;
    }
    cv::equalizeHist(upright, equalised);
    std::vector<cv::Rect> hits;
    cv::Size maxSize = maxSide > 0 ? cv::Size(maxSide, maxSide) : cv::Size();
    k.face.detectMultiScale(equalised, hits, DETECT_STEP, neighbours, 0, cv::Size(minSide, minSide),
                            maxSize);

    int w = small.cols, h = small.rows;
    for (const cv::Rect& r : hits) {
        cv::Rect s;
        switch (k.rotation) {
            case 90: s = cv::Rect(w - r.y - r.height, r.x, r.height, r.width); break;
            case 180: s = cv::Rect(w - r.x - r.width, h - r.y - r.height, r.width, r.height); break;
            case 270: s = cv::Rect(r.y, h - r.x - r.width, r.height, r.width); break;
            default: s = r; break;
        }
        cv::Rect back(cvRound(s.x / scale), cvRound(s.y / scale), cvRound(s.width / scale),
                      cvRound(s.height / scale));
        found.push_back(back & cv::Rect(0, 0, grey.cols, grey.rows));
    }
    return found;
}

// A small zero-mean, unit-norm copy of the region; empty if the region is flat.
cv::Mat thumbnailOf(const cv::Mat& grey, const cv::Rect& region)
{
    cv::Mat small, values;
    cv::resize(grey(region), small, cv::Size(THUMB_SIZE, THUMB_SIZE), 0, 0, cv::INTER_AREA);
    small.convertTo(values, CV_64F);
    values -= cv::mean(values)[0];
    double norm = cv::norm(values);
    if (norm < 1e-3 * THUMB_SIZE) {
        return cv::Mat();
    }
    return values / norm;
}

// Whether the face found before measuring is still there: its thumbnail still matches, or else
// the cascade finds a face of about its size near it.
bool faceStillThere(Kernel& k)
{
    cv::Mat grey = lumaOf(k);
    cv::Mat now = thumbnailOf(grey, k.target);
    if (!now.empty() && !k.thumb.empty() && now.dot(k.thumb) >= THUMB_MIN_MATCH) {
        return true;
    }
    const cv::Rect& t = k.target;
    cv::Rect around(t.x - t.width / 2, t.y - t.height / 2, t.width * 2, t.height * 2);
    around &= cv::Rect(0, 0, k.width, k.height);
    double scale = std::min(1.0, 48.0 / t.width);
    int side = cvRound(t.width * scale);
    return !findFaces(k, grey(around), scale, side * 6 / 10, side * 16 / 10, 2).empty();
}

// The rate of one window: detrend, smooth, normalised autocorrelation over the lags of 40..200
// bpm, then the first clear peak at least 70% as strong as the best one, refined by a parabola
// through its neighbours.
double windowRate(const std::vector<double>& x, double fps)
{
    int n = static_cast<int>(x.size());
    double meanT = (n - 1) / 2.0, meanX = 0;
    for (double v : x) {
        meanX += v;
    }
    meanX /= n;
    double sxy = 0, sxx = 0;
    for (int i = 0; i < n; i++) {
        sxy += (i - meanT) * (x[i] - meanX);
        sxx += (i - meanT) * (i - meanT);
    }
    double slope = sxy / sxx;
    std::vector<double> d(n);
    for (int i = 0; i < n; i++) {
        d[i] = x[i] - meanX - slope * (i - meanT);
    }
    // A short triangular smoothing (weights 1 2 3 2 1) damps frame-to-frame noise; it keeps 70% of
    // a 200 bpm pulse at 30 fps and nearly all of a slower one. The two samples at each end, which
    // lack neighbours, are dropped.
    n -= 4;
    std::vector<double> y(n);
    double energy = 0;
    for (int i = 0; i < n; i++) {
        y[i] = (d[i] + 2 * d[i + 1] + 3 * d[i + 2] + 2 * d[i + 3] + d[i + 4]) / 9;
        energy += y[i] * y[i];
    }
    if (energy / n < 1e-6) {
        return RATE_NOISE;  // flat
    }

    int minLag = std::max(2, static_cast<int>(std::floor(fps * 60 / MAX_BPM)));
    int maxLag = static_cast<int>(std::ceil(fps * 60 / MIN_BPM));
    if (maxLag + 2 > n / 2) {
        return RATE_NOISE;
    }
    std::vector<double> r(maxLag + 2, 0.0);
    for (int lag = minLag - 1; lag <= maxLag + 1; lag++) {
        double cross = 0, headE = 0, tailE = 0;
        for (int i = 0; i + lag < n; i++) {
            cross += y[i] * y[i + lag];
            headE += y[i] * y[i];
            tailE += y[i + lag] * y[i + lag];
        }
        r[lag] = headE > 0 && tailE > 0 ? cross / std::sqrt(headE * tailE) : 0;
    }
    std::vector<int> peaks;
    double best = -1;
    for (int lag = minLag; lag <= maxLag; lag++) {
        if (r[lag] > r[lag - 1] && r[lag] >= r[lag + 1]) {
            peaks.push_back(lag);
            best = std::max(best, r[lag]);
        }
    }
    if (best < MIN_PEAK) {
        return RATE_NOISE;
    }
    for (int lag : peaks) {
        if (r[lag] >= 0.7 * best && r[lag] >= MIN_PEAK) {
            double a = r[lag - 1], b = r[lag], c = r[lag + 1];
            double bend = a - 2 * b + c;
            double shift = bend < 0 ? 0.5 * (a - c) / bend : 0;
            return 60 * fps / (lag + std::max(-0.5, std::min(0.5, shift)));
        }
    }
    return RATE_NOISE;
}

// A window rate as MainActivity reads it: whole bpm, 0 below 40, or the noise code.
double reported(double rate)
{
    if (rate == RATE_NOISE) {
        return RATE_NOISE;
    }
    double bpm = std::round(rate);
    return bpm < MIN_BPM ? 0 : bpm;
}

void forgetMeasurement(Kernel& k)
{
    k.samples.clear();
    k.rates.clear();
    k.finished = false;
}

jdoubleArray doubles(JNIEnv* env, const double* values, int count)
{
    jdoubleArray out = env->NewDoubleArray(count);
    if (out != nullptr) {
        env->SetDoubleArrayRegion(out, 0, count, values);
    }
    return out;
}

}  // namespace

extern "C" {

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM* vm, void*)
{
    JNIEnv* env = nullptr;
    if (vm->GetEnv(reinterpret_cast<void**>(&env), JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    g_kernel = new Kernel();
    jclass owner = env->FindClass("com/teltario/asusheartbeat/AsusBPM");
    jfieldID field = owner != nullptr ? env->GetStaticFieldID(owner, "mNativeObj", "J") : nullptr;
    if (field != nullptr) {
        env->SetStaticLongField(owner, field, static_cast<jlong>(reinterpret_cast<intptr_t>(g_kernel)));
    }
    env->ExceptionClear();
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_com_teltario_asusheartbeat_AsusBPM_nativeCascadePath(
    JNIEnv* env, jclass, jlong handle, jstring facePath, jstring, jstring)
{
    Kernel& k = kernelFor(handle);
    std::lock_guard<std::mutex> guard(k.lock);
    if (facePath == nullptr) {
        return;
    }
    const char* path = env->GetStringUTFChars(facePath, nullptr);
    try {
        k.face.load(path);
    } catch (const cv::Exception&) {
        k.face = cv::CascadeClassifier();
    }
    env->ReleaseStringUTFChars(facePath, path);
}

JNIEXPORT void JNICALL Java_com_teltario_asusheartbeat_AsusBPM_nativeSetParameters(
    JNIEnv*, jclass, jlong handle, jint width, jint height, jstring, jboolean, jboolean,
    jdouble sampleLength, jdouble angle, jint windowMs, jboolean front, jboolean)
{
    Kernel& k = kernelFor(handle);
    std::lock_guard<std::mutex> guard(k.lock);
    k.width = std::max(0, static_cast<int>(width));
    k.height = std::max(0, static_cast<int>(height));
    k.fps = sampleLength > 0 ? sampleLength : 30;
    k.rotation = ((static_cast<int>(std::lround(angle / 90)) % 4 + 4) % 4) * 90;
    int frames = static_cast<int>(std::lround((windowMs > 0 ? windowMs : 5000) * k.fps / 1000));
    // The window must hold more than two periods of the slowest rate, after smoothing trims four.
    k.windowFrames = std::max(frames, 2 * static_cast<int>(std::ceil(k.fps * 60 / MIN_BPM)) + 10);
    k.front = front;
    k.haveTarget = false;
    k.thumb = cv::Mat();
    forgetMeasurement(k);
}

JNIEXPORT jdoubleArray JNICALL Java_com_teltario_asusheartbeat_AsusBPM_nativeFaceDetection(
    JNIEnv* env, jclass, jlong handle, jbyteArray data)
{
    Kernel& k = kernelFor(handle);
    std::lock_guard<std::mutex> guard(k.lock);
    double missing[5] = {STATUS_TARGET_MISSING, 0, 0, 0, 0};
    k.haveTarget = false;
    if (!copyFrame(env, data, k)) {
        return doubles(env, missing, 5);
    }
    if (!k.front) {
        double meanY, meanV;
        frameMeans(k, meanY, meanV);
        if (!isFinger(meanY, meanV)) {
            return doubles(env, missing, 5);
        }
        k.haveTarget = true;
        k.target = cv::Rect(0, 0, k.width, k.height);
        double whole[5] = {0, -1000, -1000, 1000, 1000};
        return doubles(env, whole, 5);
    }

    std::vector<cv::Rect> faces;
    cv::Mat grey = lumaOf(k);
    try {
        faces = findFaces(k, grey, DETECT_WIDTH / std::max(k.width, k.height), DETECT_MIN_FACE, 0, 3);
    } catch (const cv::Exception&) {
        faces.clear();
    }
    auto byArea = [](const cv::Rect& a, const cv::Rect& b) { return a.area() < b.area(); };
    auto largest = std::max_element(faces.begin(), faces.end(), byArea);
    if (largest == faces.end() || largest->area() == 0) {
        return doubles(env, missing, 5);
    }
    k.haveTarget = true;
    k.target = *largest;
    k.thumb = thumbnailOf(grey, k.target);
    // Camera.Area coordinates: -1000..1000 across the camera's (unrotated) field of view.
    const cv::Rect& t = k.target;
    double area[5] = {0, std::round(t.x * 2000.0 / k.width - 1000),
                      std::round(t.y * 2000.0 / k.height - 1000),
                      std::round(t.br().x * 2000.0 / k.width - 1000),
                      std::round(t.br().y * 2000.0 / k.height - 1000)};
    return doubles(env, area, 5);
}

JNIEXPORT jint JNICALL Java_com_teltario_asusheartbeat_AsusBPM_nativeBPM(
    JNIEnv* env, jclass, jlong handle, jbyteArray data)
{
    Kernel& k = kernelFor(handle);
    std::lock_guard<std::mutex> guard(k.lock);
    if (k.finished) {
        return STATUS_WAIT;  // the measurement is over until DataRelease
    }
    int lost = k.front ? STATUS_FACE_NOT_DETECTED : STATUS_TARGET_MISSING;
    if (!k.haveTarget || !copyFrame(env, data, k)) {
        return lost;
    }
    double sample;
    if (k.front) {
        bool present = false;
        try {
            present = faceStillThere(k);
        } catch (const cv::Exception&) {
            present = false;
        }
        if (!present) {
            return lost;
        }
        sample = cv::mean(lumaOf(k)(k.target))[0];
    } else {
        double meanY, meanV;
        frameMeans(k, meanY, meanV);
        if (!isFinger(meanY, meanV)) {
            return lost;
        }
        sample = meanY + 1.402 * (meanV - 128);  // the mean red value
    }
    k.samples.push_back(sample);
    if (static_cast<int>(k.samples.size()) < k.windowFrames) {
        return STATUS_WAIT;
    }
    k.rates.push_back(windowRate(k.samples, k.fps));
    k.samples.clear();
    if (static_cast<int>(k.rates.size()) < WINDOWS) {
        return STATUS_MEASURE;
    }
    k.finished = true;
    return STATUS_COMPLETE;
}

JNIEXPORT jdoubleArray JNICALL Java_com_teltario_asusheartbeat_AsusBPM_nativeBPMCalculate(
    JNIEnv* env, jclass, jlong handle)
{
    Kernel& k = kernelFor(handle);
    std::lock_guard<std::mutex> guard(k.lock);
    double latest = k.rates.empty() ? STATUS_WAIT : reported(k.rates.back());
    double progress = std::min(100.0, std::floor(k.rates.size() * 100.0 / WINDOWS));
    double result[3] = {latest, 0, progress};
    return doubles(env, result, 3);
}

JNIEXPORT jdouble JNICALL Java_com_teltario_asusheartbeat_AsusBPM_nativeBPMTotal(
    JNIEnv*, jclass, jlong handle)
{
    Kernel& k = kernelFor(handle);
    std::lock_guard<std::mutex> guard(k.lock);
    if (k.rates.empty()) {
        return RATE_NOISE;
    }
    double sum = 0;
    for (double rate : k.rates) {
        if (rate == RATE_NOISE) {
            return RATE_NOISE;
        }
        sum += rate;
    }
    return reported(sum / k.rates.size());
}

JNIEXPORT void JNICALL Java_com_teltario_asusheartbeat_AsusBPM_nativeDataRelease(
    JNIEnv*, jclass, jlong handle)
{
    Kernel& k = kernelFor(handle);
    std::lock_guard<std::mutex> guard(k.lock);
    forgetMeasurement(k);
}

}  // extern "C"
