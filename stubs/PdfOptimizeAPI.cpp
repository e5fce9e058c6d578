// Stand-in for the product's native PdfOptimizeAPI library, which cannot be had.
// It does the PDF work on Debian's libqpdf (open, save, encrypt, linearize, fonts, images)
// and keeps the engine's other settings (image compression, MRC, fonts) without applying them.
#include <jni.h>
#include <qpdf/QPDF.hh>
#include <qpdf/QPDFExc.hh>
#include <qpdf/QPDFPageDocumentHelper.hh>
#include <qpdf/QPDFWriter.hh>
#include <fstream>
#include <functional>
#include <map>
#include <memory>
#include <string>

// State of one PdfOptimize instance
struct Optimizer
{
	std::shared_ptr<QPDF> pdf;
	std::string data; // openMem's bytes, which qpdf reads in place
	std::string version;
	std::shared_ptr<Buffer> saved;
	int error = 0;
	std::map<std::string, double> props;
};

static std::string productVersion;

static jfieldID handle(JNIEnv* env, jobject self)
{
	return env->GetFieldID(env->GetObjectClass(self), "_handle", "J");
}

static Optimizer* get(JNIEnv* env, jobject self)
{
	return (Optimizer*) env->GetLongField(self, handle(env, self));
}

// Java null counts as empty.
static std::string str(JNIEnv* env, jstring s)
{
	if (!s)
		return "";
	const char* c = env->GetStringUTFChars(s, 0);
	std::string r(c);
	env->ReleaseStringUTFChars(s, c);
	return r;
}

// A name without its slash, or the first element of an array.
static std::string name(QPDFObjectHandle h)
{
	if (h.isArray() && h.getArrayNItems())
		h = h.getArrayItem(0);
	return h.isName() ? h.getName().substr(1) : "none";
}

// Runs a call and keeps its error code: 0, qpdf's code, or qpdf_e_system for other errors.
static jboolean call(Optimizer* o, std::function<void()> f)
{
	try
	{
		f();
		o->error = qpdf_e_success;
		return true;
	}
	catch (QPDFExc& e)
	{
		o->error = e.getErrorCode();
	}
	catch (std::exception&)
	{
		o->error = qpdf_e_system;
	}
	return false;
}

// Runs a call that needs the open document.
static jboolean doc(Optimizer* o, std::function<void()> f)
{
	if (o->pdf)
		return call(o, f);
	o->error = qpdf_e_internal;
	return false;
}

// Opens a document with f, in place of the current one.
static jboolean load(Optimizer* o, std::function<void(QPDF&)> f)
{
	return call(o, [&]
	{
		o->pdf.reset();
		auto pdf = std::make_shared<QPDF>();
		f(*pdf);
		o->pdf = pdf;
	});
}

// AES-256 with the PDF permission bits when a password is given, else no encryption.
static void encrypt(QPDFWriter& w, const std::string& user, const std::string& owner, int p)
{
	if (user.empty() && owner.empty())
		return w.setPreserveEncryption(false);
	w.setR6EncryptionParameters(user.c_str(), owner.c_str(), p & 512, p & 16, p & 1024, p & 32, p & 256, p & 8,
		p & 4 ? (p & 2048 ? qpdf_r3p_full : qpdf_r3p_low) : qpdf_r3p_none, true);
}

// Writes the open document with the settings that qpdf can apply.
static void save(Optimizer* o, QPDFWriter& w, const std::string& user, const std::string& owner, int permissions)
{
	if (o->props["OptimizeResources"])
		QPDFPageDocumentHelper(*o->pdf).removeUnreferencedResources();
	if (!o->version.empty())
		w.forcePDFVersion(o->version);
	w.setLinearization(o->props["Linearize"]);
	encrypt(w, user, owner, permissions);
	w.write();
}

// Writes the open document to a file.
static jboolean saveFile(Optimizer* o, const std::string& path, const std::string& user, const std::string& owner, int permissions)
{
	return doc(o, [&]
	{
		QPDFWriter w(*o->pdf, path.c_str());
		save(o, w, user, owner, permissions);
	});
}

// Calls f on each font dictionary, or on each image stream.
static void walk(QPDF& pdf, bool images, std::function<void(QPDFObjectHandle)> f)
{
	for (QPDFObjectHandle h : pdf.getAllObjects())
		if (images ? h.isStream() && h.getDict().getKey("/Subtype").isNameAndEquals("/Image")
			: h.isDictionary() && h.getKey("/Type").isNameAndEquals("/Font"))
			f(h);
}

// Calls f on each font of that name and its descriptor; fails when there is none.
static void fonts(QPDF& pdf, const std::string& fontName, std::function<void(QPDFObjectHandle, QPDFObjectHandle)> f)
{
	int n = 0;
	walk(pdf, false, [&](QPDFObjectHandle font)
	{
		if (!font.getKey("/BaseFont").isNameAndEquals("/" + fontName))
			return;
		QPDFObjectHandle d = font.getKey("/FontDescriptor");
		f(font, d.isDictionary() ? d : QPDFObjectHandle::newDictionary());
		n++;
	});
	if (!n)
		throw std::runtime_error("no font " + fontName);
}

// BaseFont, Subtype and whether the descriptor embeds a font program.
static std::string fontLine(QPDFObjectHandle h)
{
	QPDFObjectHandle d = h.getKey("/FontDescriptor");
	bool embedded = d.isDictionary() && (d.hasKey("/FontFile") || d.hasKey("/FontFile2") || d.hasKey("/FontFile3"));
	return name(h.getKey("/BaseFont")) + " " + name(h.getKey("/Subtype")) + (embedded ? " embedded" : " not embedded");
}

// Width x height, BitsPerComponent, ColorSpace and Filter.
static std::string imageLine(QPDFObjectHandle h)
{
	QPDFObjectHandle d = h.getDict();
	return std::to_string(d.getKey("/Width").getIntValue()) + "x" + std::to_string(d.getKey("/Height").getIntValue()) + " "
		+ std::to_string(d.getKey("/BitsPerComponent").getIntValue()) + " " + name(d.getKey("/ColorSpace")) + " " + name(d.getKey("/Filter"));
}

// Writes one line a font, or an image, to the log file.
static void log(QPDF& pdf, const std::string& path, bool images)
{
	std::ofstream out(path);
	if (!out)
		throw std::runtime_error("cannot write " + path);
	walk(pdf, images, [&](QPDFObjectHandle h) { out << (images ? imageLine(h) : fontLine(h)) << "\n"; });
}

#define JNI(type, method) JNIEXPORT type JNICALL Java_com_obbetra_pola_PdfOptimize_##method
#define GET(type, method, key) JNI(type, get##method)(JNIEnv* env, jobject self) { return (type) get(env, self)->props[key]; }
#define SET(type, method, key) JNI(void, set##method)(JNIEnv* env, jobject self, type value) { get(env, self)->props[key] = value; }
#define PROP(type, method) GET(type, method, #method) SET(type, method, #method)

extern "C"
{

JNI(void, initialize)(JNIEnv* env, jclass, jstring version)
{
	productVersion = str(env, version);
}

JNI(jstring, getProductVersion)(JNIEnv* env, jclass)
{
	return env->NewStringUTF(productVersion.c_str());
}

// The stand-in has no licence key and accepts none.
JNI(jboolean, setLicenseKey)(JNIEnv*, jclass, jstring)
{
	return false;
}

JNI(jboolean, getLicenseIsValid)(JNIEnv*, jclass)
{
	return false;
}

// No colour management here: only "None" can be set.
JNI(jboolean, setCMSEngine)(JNIEnv* env, jclass, jstring engine)
{
	return str(env, engine) == "None";
}

JNI(jboolean, createObject)(JNIEnv* env, jobject self)
{
	env->SetLongField(self, handle(env, self), (jlong) new Optimizer());
	return true;
}

JNI(void, destroyObject)(JNIEnv* env, jobject self)
{
	delete get(env, self);
	env->SetLongField(self, handle(env, self), 0);
}

JNI(jboolean, open)(JNIEnv* env, jobject self, jstring filePath, jstring password)
{
	return load(get(env, self), [&](QPDF& pdf) { pdf.processFile(str(env, filePath).c_str(), str(env, password).c_str()); });
}

JNI(jboolean, openMem)(JNIEnv* env, jobject self, jbyteArray data, jstring password)
{
	Optimizer* o = get(env, self);
	return load(o, [&](QPDF& pdf)
	{
		o->data.resize(env->GetArrayLength(data));
		env->GetByteArrayRegion(data, 0, o->data.size(), (jbyte*) &o->data[0]);
		pdf.processMemoryFile("memory", o->data.data(), o->data.size(), str(env, password).c_str());
	});
}

JNI(jboolean, saveAs)(JNIEnv* env, jobject self, jstring toFilePath, jstring userPassword, jstring ownerPassword, jint permissions)
{
	return saveFile(get(env, self), str(env, toFilePath), str(env, userPassword), str(env, ownerPassword), permissions);
}

JNI(jboolean, saveInMemory)(JNIEnv* env, jobject self)
{
	Optimizer* o = get(env, self);
	return doc(o, [&]
	{
		QPDFWriter w(*o->pdf);
		w.setOutputMemory();
		save(o, w, "", "", 0);
		o->saved = w.getBufferSharedPointer();
	});
}

JNI(jbyteArray, getPdf)(JNIEnv* env, jobject self)
{
	Optimizer* o = get(env, self);
	if (!o->saved)
		return nullptr;
	jbyteArray r = env->NewByteArray(o->saved->getSize());
	env->SetByteArrayRegion(r, 0, o->saved->getSize(), (jbyte*) o->saved->getBuffer());
	return r;
}

JNI(jboolean, close)(JNIEnv* env, jobject self)
{
	Optimizer* o = get(env, self);
	return doc(o, [&] { o->pdf.reset(); });
}

JNI(jint, getErrorCode)(JNIEnv* env, jobject self)
{
	return get(env, self)->error;
}

JNI(jint, getPageCount)(JNIEnv* env, jobject self)
{
	Optimizer* o = get(env, self);
	jint n = 0;
	doc(o, [&] { n = o->pdf->getAllPages().size(); });
	return n;
}

JNI(jboolean, setVersion)(JNIEnv* env, jobject self, jstring version)
{
	Optimizer* o = get(env, self);
	return doc(o, [&] { o->version = str(env, version); });
}

JNI(jboolean, setInfoEntry)(JNIEnv* env, jobject self, jstring key, jstring value)
{
	Optimizer* o = get(env, self);
	return doc(o, [&]
	{
		QPDFObjectHandle trailer = o->pdf->getTrailer();
		if (!trailer.getKey("/Info").isDictionary())
			trailer.replaceKey("/Info", o->pdf->makeIndirectObject(QPDFObjectHandle::newDictionary()));
		trailer.getKey("/Info").replaceKey("/" + str(env, key), QPDFObjectHandle::newUnicodeString(str(env, value)));
	});
}

JNI(jboolean, listFonts)(JNIEnv* env, jobject self, jstring logPath)
{
	Optimizer* o = get(env, self);
	return doc(o, [&] { log(*o->pdf, str(env, logPath), false); });
}

JNI(jboolean, listImages)(JNIEnv* env, jobject self, jstring logPath)
{
	Optimizer* o = get(env, self);
	return doc(o, [&] { log(*o->pdf, str(env, logPath), true); });
}

JNI(jboolean, renameFont)(JNIEnv* env, jobject self, jstring oldFontName, jstring newFontName)
{
	Optimizer* o = get(env, self);
	return doc(o, [&]
	{
		QPDFObjectHandle n = QPDFObjectHandle::newName("/" + str(env, newFontName));
		fonts(*o->pdf, str(env, oldFontName), [&](QPDFObjectHandle font, QPDFObjectHandle d)
		{
			font.replaceKey("/BaseFont", n);
			d.replaceKey("/FontName", n);
		});
	});
}

JNI(jboolean, unembedFont)(JNIEnv* env, jobject self, jstring fontName)
{
	Optimizer* o = get(env, self);
	return doc(o, [&]
	{
		fonts(*o->pdf, str(env, fontName), [](QPDFObjectHandle, QPDFObjectHandle d)
		{
			d.removeKey("/FontFile");
			d.removeKey("/FontFile2");
			d.removeKey("/FontFile3");
		});
	});
}

// path is something the engine needs; qpdf needs nothing like it, so it is unused.
JNI(jboolean, linearizeFile)(JNIEnv* env, jclass, jstring filePath, jstring ownerPassword, jstring toFilePath, jstring userPassword, jstring path, jint permissions)
{
	Optimizer o;
	o.props["Linearize"] = 1;
	std::string owner = str(env, ownerPassword);
	return load(&o, [&](QPDF& pdf) { pdf.processFile(str(env, filePath).c_str(), owner.c_str()); })
		&& saveFile(&o, str(env, toFilePath), str(env, userPassword), owner, permissions);
}

PROP(jint, BitonalCompression)
PROP(jint, BitonalCompressions)
PROP(jint, MonochromeCompression)
PROP(jint, ColorCompression)
PROP(jint, ContinuousCompressions)
PROP(jint, IndexedCompressions)
PROP(jboolean, ForceRecompression)
PROP(jboolean, ForceCompressionTypes)
PROP(jboolean, ImageStratConserv)
PROP(jfloat, ResolutionDPI)
PROP(jfloat, ThresholdDPI)
PROP(jint, ColorConversion)
PROP(jint, DitheringMode)
PROP(jint, ImageQuality)
PROP(jboolean, ClipImages)
PROP(jboolean, ReduceColorComplexity)
PROP(jint, MrcMaskCompression)
PROP(jint, MrcLayerCompression)
PROP(jboolean, MrcRecognizePictures)
PROP(jint, MrcPictCompression)
PROP(jint, MrcLayerQuality)
PROP(jfloat, MrcLayerResolutionDPI)
PROP(jboolean, ExtractImages)
PROP(jboolean, ExtractFonts)
GET(jboolean, RemoveReduntantObjects, "RemoveRedundantObjects")
SET(jboolean, RemoveRedundantObjects, "RemoveRedundantObjects")
PROP(jboolean, Linearize)
PROP(jint, Strip)
PROP(jboolean, FlattenSignatureFields)
PROP(jboolean, ConvertToCFF)
PROP(jfloat, ColorResolutionDPI)
PROP(jfloat, ColorThresholdDPI)
PROP(jfloat, BitonalResolutionDPI)
PROP(jfloat, BitonalThresholdDPI)
PROP(jfloat, MonochromeResolutionDPI)
PROP(jfloat, MonochromeThresholdDPI)
PROP(jboolean, SubsetFonts)
PROP(jboolean, MergeEmbeddedFonts)
PROP(jboolean, RemoveStandardFonts)
PROP(jboolean, RemoveNonSymbolicFonts)
PROP(jboolean, OptimizeResources)
SET(jint, Profile, "Profile")

}
