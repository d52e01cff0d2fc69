/*
 * Callable object for the suspending function lockWithoutOwner of MutexLocks, taking a mutex and a
 * continuation. invoke calls lock on the mutex and either returns COROUTINE_SUSPENDED so the
 * caller waits, or returns Unit when the lock was taken at once. INSTANCE provides one shared
 * reference.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendFunction
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Suspending function reference to `lockWithoutOwner`.
 */
class LockWithoutOwnerFunction(
    arity: Int,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int
) : FunctionReferenceImpl(arity, owner, name, signature, flags), Function2<Any?, Any?, Any?>, SuspendFunction {

    override fun invoke(mutex: Any?, continuation: Any?): Any? {
        // The casts throw ClassCastException if the arguments are not a SuspendingMutex and a
        // Continuation.
        val lockResult = (mutex as SuspendingMutex).lock(continuation as Continuation<*>)
        if (lockResult === COROUTINE_SUSPENDED) {
            return lockResult
        }
        return Unit
    }

    companion object {
        @JvmField
        val INSTANCE = LockWithoutOwnerFunction(
            2,
            MutexLocks::class.java,
            "lockWithoutOwner",
            "lockWithoutOwner(Lkotlinx/coroutines/sync/Mutex;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
            1
        )
    }
}
