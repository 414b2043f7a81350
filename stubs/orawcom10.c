/*
 * Stand-in for the native library orawcom10 and the COM Automation runtime behind it, which exist
 * only on Windows. It implements Automation's five native methods and serves one in-memory class,
 * Stub.Bag: named values (the properties) with the methods Add(key, item), Item(key) and Count().
 * A bag is reference counted and lives on this machine only.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>

typedef struct Value
{
   struct Value *next;
   char *name;
   jshort type;                        /* code from Automation's table */
   union
   {
      jlong l;                         /* integer kinds, Currency (int64), Calendar (millis) */
      jdouble d;                       /* float, double */
      char *s;                         /* String */
      struct Bag *bag;                 /* Automation */
   } u;
} Value;

typedef struct Bag
{
   int refs;
   Value *values;
} Bag;

static const struct { jshort type; const char *field, *sig; } kinds[] =
{
   {11, "boolVal", "Z"}, {17, "bVal", "B"}, {16, "cVal", "C"}, {2, "iVal", "S"},
   {22, "intVal", "I"}, {4, "fltVal", "F"}, {5, "dblVal", "D"}, {3, "lVal", "J"},
   {8, "bstrVal", "Ljava/lang/String;"}, {6, "cyVal", "Loracle/win/com/Currency;"},
   {9, "pdispVal", "Loracle/win/com/Automation;"}, {7, "date", "Ljava/util/Calendar;"}
};

static void fail(JNIEnv *env, jint hr, const char *msg, const char *src, const char *descr)
{
   jclass c = (*env)->FindClass(env, "oracle/win/com/COMException");
   jobject e;
   jstring m = (*env)->NewStringUTF(env, msg);
   if (src == NULL)
      e = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(ILjava/lang/String;)V"), hr, m);
   else
      e = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>",
             "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V"),
             hr, m, (*env)->NewStringUTF(env, src), (*env)->NewStringUTF(env, descr),
             (*env)->NewStringUTF(env, ""), 0);
   (*env)->Throw(env, (jthrowable)e);
}

static void mismatch(JNIEnv *env)
{
   fail(env, (jint)0x80020005, "Type mismatch", NULL, NULL);
}

static jfieldID field(JNIEnv *env, jobject var, jshort type)
{
   size_t i;
   for (i = 0; i < sizeof kinds / sizeof kinds[0]; i++)
      if (kinds[i].type == type)
         return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, var), kinds[i].field, kinds[i].sig);
   return NULL;
}

static jlong long_field(JNIEnv *env, jobject obj, const char *name)
{
   return (*env)->GetLongField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "J"));
}

static jshort argtype(JNIEnv *env, jobject var)
{
   return (*env)->GetShortField(env, var, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, var), "type", "S"));
}

static Bag *bag_of(JNIEnv *env, jlong object)
{
   if (object == 0)
      fail(env, (jint)0x80004003, "Invalid pointer", NULL, NULL);
   return (Bag *)(intptr_t)object;
}

static void release(Bag *bag);

static void clear(Value *v)
{
   if (v->type == 8)
      free(v->u.s);
   else if (v->type == 9)
      release(v->u.bag);
}

static void release(Bag *bag)
{
   Value *v;
   if (bag == NULL || __atomic_sub_fetch(&bag->refs, 1, __ATOMIC_SEQ_CST) > 0)
      return;
   while ((v = bag->values) != NULL)
   {
      bag->values = v->next;
      clear(v);
      free(v->name);
      free(v);
   }
   free(bag);
}

static Value *find(Bag *bag, const char *name)
{
   Value *v;
   for (v = bag->values; v != NULL; v = v->next)
      if (strcasecmp(v->name, name) == 0)
         return v;
   return NULL;
}

static char *copy(JNIEnv *env, jstring s)
{
   const char *utf;
   char *dup;
   if (s == NULL)
      return strdup("");               /* COM reads a null string as an empty one */
   utf = (*env)->GetStringUTFChars(env, s, NULL);
   dup = strdup(utf);
   (*env)->ReleaseStringUTFChars(env, s, utf);
   return dup;
}

/* Stores var's field for type under name, replacing an earlier value. */
static void put(JNIEnv *env, Bag *bag, const char *name, jobject var, jshort type)
{
   jfieldID f = field(env, var, type);
   jobject o = NULL;
   Value nv, *v;
   if (f == NULL)
   {
      mismatch(env);
      return;
   }
   nv.type = type;
   if (type == 6 || type == 7 || type == 8 || type == 9)
      o = (*env)->GetObjectField(env, var, f);
   switch (type)
   {
   case 11: nv.u.l = (*env)->GetBooleanField(env, var, f) ? -1 : 0; break;
   case 17: nv.u.l = (*env)->GetByteField(env, var, f); break;
   case 16: nv.u.l = (*env)->GetCharField(env, var, f); break;
   case 2: nv.u.l = (*env)->GetShortField(env, var, f); break;
   case 22: nv.u.l = (*env)->GetIntField(env, var, f); break;
   case 3: nv.u.l = (*env)->GetLongField(env, var, f); break;
   case 4: nv.u.d = (*env)->GetFloatField(env, var, f); break;
   case 5: nv.u.d = (*env)->GetDoubleField(env, var, f); break;
   case 8: nv.u.s = copy(env, (jstring)o); break;
   case 9:
      nv.u.bag = o == NULL ? NULL : (Bag *)(intptr_t)long_field(env, o, "object");
      if (nv.u.bag != NULL)
         __atomic_add_fetch(&nv.u.bag->refs, 1, __ATOMIC_SEQ_CST);
      break;
   default:
      if (o == NULL)
      {
         fail(env, (jint)0x80004003, "Invalid pointer", NULL, NULL);
         return;
      }
      nv.u.l = type == 6 ? long_field(env, o, "int64") : (*env)->CallLongMethod(env, o,
                  (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), "getTimeInMillis", "()J"));
   }
   if ((v = find(bag, name)) != NULL)
      clear(v);
   else
   {
      v = calloc(1, sizeof *v);
      v->name = strdup(name);
      v->next = bag->values;
      bag->values = v;
   }
   v->type = nv.type;
   v->u = nv.u;
}

/* Whole units, ten-thousandths and real value of a numeric kind, converted as C converts. */
static jlong whole(Value *v)
{
   return v->type == 4 || v->type == 5 ? (jlong)v->u.d : v->type == 6 ? v->u.l / 10000 : v->u.l;
}

static jdouble real(Value *v)
{
   return v->type == 4 || v->type == 5 ? v->u.d : v->type == 6 ? v->u.l / 10000.0 : (jdouble)v->u.l;
}

static jlong ten_thousandths(Value *v)
{
   return v->type == 4 || v->type == 5 ? (jlong)(v->u.d * 10000) : v->type == 6 ? v->u.l : v->u.l * 10000;
}

static int numeric(jshort type)
{
   return type != 7 && type != 8 && type != 9;
}

/* Writes v into var's field for the requested type, unless no value is asked for (type 0). */
static void get(JNIEnv *env, Value *v, jobject var, jshort type)
{
   jfieldID f;
   jclass c;
   jobject o;
   if (var == NULL || type == 0)
      return;
   f = field(env, var, type);
   if (f == NULL || (numeric(v->type) ? !numeric(type) : v->type != type))
   {
      mismatch(env);
      return;
   }
   switch (type)
   {
   case 11: (*env)->SetBooleanField(env, var, f, real(v) != 0); break;
   case 17: (*env)->SetByteField(env, var, f, (jbyte)whole(v)); break;
   case 16: (*env)->SetCharField(env, var, f, (jchar)whole(v)); break;
   case 2: (*env)->SetShortField(env, var, f, (jshort)whole(v)); break;
   case 22: (*env)->SetIntField(env, var, f, (jint)whole(v)); break;
   case 3: (*env)->SetLongField(env, var, f, whole(v)); break;
   case 4: (*env)->SetFloatField(env, var, f, (jfloat)real(v)); break;
   case 5: (*env)->SetDoubleField(env, var, f, real(v)); break;
   case 8: (*env)->SetObjectField(env, var, f, (*env)->NewStringUTF(env, v->u.s)); break;
   case 6:
      c = (*env)->FindClass(env, "oracle/win/com/Currency");
      o = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
      (*env)->SetLongField(env, o, (*env)->GetFieldID(env, c, "int64", "J"), ten_thousandths(v));
      (*env)->SetObjectField(env, var, f, o);
      break;
   case 9:
      o = NULL;
      if (v->u.bag != NULL)
      {
         c = (*env)->FindClass(env, "oracle/win/com/Automation");
         o = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
         __atomic_add_fetch(&v->u.bag->refs, 1, __ATOMIC_SEQ_CST);
         (*env)->SetLongField(env, o, (*env)->GetFieldID(env, c, "object", "J"), (jlong)(intptr_t)v->u.bag);
      }
      (*env)->SetObjectField(env, var, f, o);
      break;
   default:
      c = (*env)->FindClass(env, "java/util/Calendar");
      o = (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "getInstance", "()Ljava/util/Calendar;"));
      (*env)->CallVoidMethod(env, o, (*env)->GetMethodID(env, c, "setTimeInMillis", "(J)V"), v->u.l);
      (*env)->SetObjectField(env, var, f, o);
   }
}

/* Looks name up and writes its value into val, as GetProperty and Item do. */
static void lookup(JNIEnv *env, Bag *bag, const char *name, jobject val, jshort type)
{
   Value *v = find(bag, name);
   if (v == NULL)
      fail(env, (jint)0x80020006, "Unknown name", NULL, NULL);
   else
      get(env, v, val, type);
}

JNIEXPORT void JNICALL Java_oracle_win_com_Automation_native_1create(JNIEnv *env, jobject self,
   jstring ProgID, jstring RemoteMachine)
{
   char host[256] = "";
   char *id = copy(env, ProgID), *machine = copy(env, RemoteMachine);
   Bag *bag;
   gethostname(host, sizeof host - 1);
   if (strcasecmp(id, "Stub.Bag") != 0)
      fail(env, (jint)0x800401F3, "Invalid class string", NULL, NULL);
   else if (machine[0] != '\0' && strcasecmp(machine, "localhost") != 0 && strcasecmp(machine, host) != 0)
      fail(env, (jint)0x800706BA, "The RPC server is unavailable", NULL, NULL);
   else
   {
      bag = calloc(1, sizeof *bag);
      bag->refs = 1;
      (*env)->SetLongField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "object", "J"),
                           (jlong)(intptr_t)bag);
   }
   free(id);
   free(machine);
}

JNIEXPORT void JNICALL Java_oracle_win_com_Automation_native_1destroy(JNIEnv *env, jobject self, jlong object)
{
   release((Bag *)(intptr_t)object);
}

/* Writes (set) or reads the named property, as SetProperty and GetProperty do. */
static void property(JNIEnv *env, jlong object, jstring jname, jobject val, jshort type, int set)
{
   Bag *bag = bag_of(env, object);
   char *name;
   if (bag == NULL)
      return;
   name = copy(env, jname);
   if (set)
      put(env, bag, name, val, type);
   else
      lookup(env, bag, name, val, type);
   free(name);
}

JNIEXPORT void JNICALL Java_oracle_win_com_Automation_native_1GetProperty(JNIEnv *env, jobject self,
   jlong object, jstring name, jobject val, jshort type)
{
   property(env, object, name, val, type, 0);
}

JNIEXPORT void JNICALL Java_oracle_win_com_Automation_native_1SetProperty(JNIEnv *env, jobject self,
   jlong object, jstring name, jobject val, jshort type)
{
   property(env, object, name, val, type, 1);
}

/* Add(key, item), Item(key) and Count() on the arguments that SetArg queued in args. */
JNIEXPORT void JNICALL Java_oracle_win_com_Automation_native_1Invoke(JNIEnv *env, jobject self,
   jlong object, jstring method, jobject val, jshort type)
{
   Bag *bag = bag_of(env, object);
   jobject args, arg[2] = {NULL, NULL};
   jclass vc;
   jint n, i;
   char *m, *key = NULL, descr[300];
   int want;
   Value count, *v;
   if (bag == NULL)
      return;
   args = (*env)->GetObjectField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "args", "Ljava/util/Vector;"));
   vc = (*env)->GetObjectClass(env, args);
   n = (*env)->CallIntMethod(env, args, (*env)->GetMethodID(env, vc, "size", "()I"));
   for (i = 0; i < n && i < 2; i++)
      arg[i] = (*env)->CallObjectMethod(env, args, (*env)->GetMethodID(env, vc, "elementAt", "(I)Ljava/lang/Object;"), i);
   m = copy(env, method);
   want = strcasecmp(m, "Add") == 0 ? 2 : strcasecmp(m, "Item") == 0 ? 1 : strcasecmp(m, "Count") == 0 ? 0 : -1;
   if (want > 0 && n == want && argtype(env, arg[0]) == 8)
      key = copy(env, (jstring)(*env)->GetObjectField(env, arg[0], field(env, arg[0], 8)));
   if (want < 0)
      fail(env, (jint)0x80020003, "Member not found", NULL, NULL);
   else if (n != want)
      fail(env, (jint)0x8002000E, "Invalid number of parameters", NULL, NULL);
   else if (want == 0)
   {
      count.type = 22;
      count.u.l = 0;
      for (v = bag->values; v != NULL; v = v->next)
         count.u.l++;
      get(env, &count, val, type);
   }
   else if (key == NULL)
      mismatch(env);
   else if (want == 1)
      lookup(env, bag, key, val, type);
   else if (find(bag, key) != NULL)
   {
      snprintf(descr, sizeof descr, "The key %.250s is already held", key);
      fail(env, (jint)0x80020009, descr, "Stub.Bag", descr);
   }
   else
      put(env, bag, key, arg[1], argtype(env, arg[1]));
   free(m);
   free(key);
}
