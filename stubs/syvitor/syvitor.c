/*
 * Stand-in for the native library syvitor behind syvitor.java.SyviTor (see README). The real
 * library asks the machine's USB host controllers; this one reads a folder laid out as Linux's
 * /sys/bus/usb/devices (that folder, unless the system property syvitor.usb.devices names another).
 * The root hub usbN is host controller N-1; the devices N-... below it (interface entries, with a
 * ':', left out) are Hubs where bDeviceClass is 09 and Functions otherwise.
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define PATH_SIZE 4096

static void devicesFolder(JNIEnv *env, char *folder) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, "syvitor.usb.devices"), (*env)->NewStringUTF(env, "/sys/bus/usb/devices"));
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(folder, PATH_SIZE, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static int exists(const char *folder, const char *entry) {
    char path[PATH_SIZE];
    struct stat info;
    snprintf(path, sizeof path, "%s/%s", folder, entry);
    return stat(path, &info) == 0;
}

/* The first line of the entry's file, or null where there is no such file. */
static jstring readAttribute(JNIEnv *env, const char *folder, const char *entry, const char *file) {
    char path[PATH_SIZE], line[256] = "";
    snprintf(path, sizeof path, "%s/%s/%s", folder, entry, file);
    FILE *in = fopen(path, "r");
    if (in == NULL) {
        return NULL;
    }
    if (fgets(line, sizeof line, in) == NULL) {
        line[0] = '\0';
    }
    fclose(in);
    line[strcspn(line, "\n")] = '\0';
    return (*env)->NewStringUTF(env, line);
}

static void setString(JNIEnv *env, jobject object, const char *field, jstring value) {
    jclass type = (*env)->GetObjectClass(env, object);
    (*env)->SetObjectField(env, object, (*env)->GetFieldID(env, type, field, "Ljava/lang/String;"), value);
}

static jobject newObject(JNIEnv *env, const char *className) {
    jclass type = (*env)->FindClass(env, className);
    return (*env)->NewObject(env, type, (*env)->GetMethodID(env, type, "<init>", "()V"));
}

JNIEXPORT jobject JNICALL Java_syvitor_java_SyviTor_getHostControllerInfo(JNIEnv *env, jclass type, jint hcIdx) {
    char folder[PATH_SIZE], name[32];
    devicesFolder(env, folder);
    snprintf(name, sizeof name, "usb%d", (int) hcIdx + 1);
    if (hcIdx < 0 || !exists(folder, name)) {
        return NULL;
    }
    jobject info = newObject(env, "syvitor/java/HCInfo");
    setString(env, info, "name", (*env)->NewStringUTF(env, name));
    setString(env, info, "rootHubName", readAttribute(env, folder, name, "product"));
    return info;
}

static jobject newDevice(JNIEnv *env, const char *folder, const char *entry) {
    jstring deviceClass = readAttribute(env, folder, entry, "bDeviceClass");
    const char *classChars = deviceClass == NULL ? NULL : (*env)->GetStringUTFChars(env, deviceClass, NULL);
    int hub = classChars != NULL && strcmp(classChars, "09") == 0;
    if (classChars != NULL) {
        (*env)->ReleaseStringUTFChars(env, deviceClass, classChars);
    }
    jobject device = newObject(env, hub ? "syvitor/java/Hub" : "syvitor/java/Function");
    if (hub) {
        setString(env, device, "hubName", (*env)->NewStringUTF(env, entry));
    }
    setString(env, device, "manufacturer", readAttribute(env, folder, entry, "manufacturer"));
    setString(env, device, "product", readAttribute(env, folder, entry, "product"));
    setString(env, device, "serialNumber", readAttribute(env, folder, entry, "serial"));
    return device;
}

JNIEXPORT jobjectArray JNICALL Java_syvitor_java_SyviTor_getAttachedDevices(JNIEnv *env, jclass type, jstring hcServiceName) {
    char folder[PATH_SIZE], prefix[64];
    devicesFolder(env, folder);
    const char *name = (*env)->GetStringUTFChars(env, hcServiceName, NULL);
    int found = strncmp(name, "usb", 3) == 0 && exists(folder, name);
    snprintf(prefix, sizeof prefix, "%s-", name + (found ? 3 : 0));
    (*env)->ReleaseStringUTFChars(env, hcServiceName, name);
    struct dirent **entries;
    int count = found ? scandir(folder, &entries, NULL, alphasort) : -1;
    if (count < 0) {
        return NULL;
    }
    jobject matches[count];
    int size = 0;
    for (int i = 0; i < count; i++) {
        const char *entry = entries[i]->d_name;
        if (strncmp(entry, prefix, strlen(prefix)) == 0 && strchr(entry, ':') == NULL) {
            matches[size++] = newDevice(env, folder, entry);
        }
        free(entries[i]);
    }
    free(entries);
    jobjectArray devices = (*env)->NewObjectArray(env, size, (*env)->FindClass(env, "syvitor/java/Device"), NULL);
    for (int i = 0; i < size; i++) {
        (*env)->SetObjectArrayElement(env, devices, i, matches[i]);
    }
    return devices;
}
