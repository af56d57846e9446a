/*
 * Wraps GeckoView so a browser session can sit under app chrome. Requested insets are resolved
 * against the view size and applied as horizontal padding plus a dynamic toolbar height, and touch
 * coordinates are shifted by that padding before Gecko sees them. Touch handling also watches for
 * a downward drag that asks to reveal controls, and it drives a pull-to-refresh gesture whose
 * acceptance is decided later from Gecko's input result. A pre-draw listener, window-insets
 * dispatch and size changes feed keyboard geometry into a recovery gate, which can schedule a
 * posted request for a new surface. Session swaps bump a binding epoch, so any gesture, callback
 * or recovery tied to the old session stops matching.
 */
package black.mouse.home.engine

import android.content.Context
import android.graphics.Color
import android.graphics.Region
import android.view.InputDevice
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.accessibility.AccessibilityEvent

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoView
import org.mozilla.geckoview.PanZoomController

class HomeGeckoView(context: Context) : GeckoView(context) {
    /**
     * Invoked from the pre-draw listener whenever the session, on-screen position or size differs
     * from the last recorded values.
     */
    var onViewportChanged: (() -> Unit)? = null
    /**
     * Receives the resolved insets and the width left between the left and right insets on every
     * apply with a nonzero host size, even when nothing changed.
     */
    internal var onBrowserInsetsChanged: ((BrowserViewportInsets, Int) -> Unit)? = null
    internal var onPagePullProgress: ((Float) -> Unit)? = null
    internal var onPageRefresh:
        ((PageRefreshTarget) -> Boolean)? = null
    internal var onPointerGestureChanged:
        ((Boolean) -> Unit)? = null
    internal var readPageRefreshTarget: (() -> PageRefreshTarget?)? = null
    /**
     * Turning this off drops any pull gesture in progress and republishes its progress.
     */
    internal var pagePullEnabled = false
        set(value) {
            field = value
            if (!value) cancelPageRefreshGesture()
        }
    internal var sessionCoverColor = -1
    internal var hasPresentedSessionFrame = false
        private set
    /**
     * Touch slop, 96 dp converted to pixels and the long-press timeout are handed to the gesture
     * as its thresholds.
     */
    private val pagePull =
        PagePullRefreshGesture(
            ViewConfiguration.get(context).scaledTouchSlop.toFloat(),
            resources.displayMetrics.density * 96f,
            ViewConfiguration.getLongPressTimeout().toLong(),
        )
    /**
     * Together these pin a pull to one refresh target, session binding epoch, down time and
     * pointer id; null and -1 mean no pull is tracked.
     */
    private var pagePullTarget: PageRefreshTarget? = null
    private var pagePullBinding = -1L
    private var pagePullDownTime = -1L
    private var pagePullPointer = -1
    /**
     * Last progress passed to onPagePullProgress, so the listener only hears about changes.
     */
    private var publishedPullProgress = 0f

    /** Insets last applied to this view. */
    internal var browserInsets = BrowserViewportInsets()
        private set
    /**
     * Insets as last requested by setBrowserInsets; they wait here until the view has a size to
     * resolve them against.
     */
    private var requestedBrowserInsets = BrowserViewportInsets()
    private var protectTopFade = false
    private val location = IntArray(2)
    private val region = Region()
    private var lastSession: GeckoSession? = null
    /**
     * Sentinels that no real position or size matches, so the first pre-draw with a session always
     * reports a viewport change.
     */
    private var lastX = Int.MIN_VALUE
    private var lastY = Int.MIN_VALUE
    private var lastWidth = -1
    private var lastHeight = -1
    private val surfaceRecovery = ImeSurfaceRecoveryGate()
    private var pendingSurfaceRecovery: Runnable? = null
    private var recoverySession: GeckoSession? = null
    /**
     * Bounded history of recovery observations, capped at 16 entries by recordSurfaceRecovery and
     * exposed as a copy through surfaceRecoveryTrace.
     */
    private val recoveryTrace = ArrayDeque<ImeSurfaceRecoveryObservation>(16)
    internal var lastSurfaceRecovery: ImeSurfaceRecoveryPlan? = null
        private set
    private var lastGeometryObservation: ImeSurfaceRecoveryObservation? = null
    internal var surfaceRecoveryRequests = 0
        private set
    /**
     * Incremented on every real session swap; reveal and pull tracking store the value they
     * started under and stop matching once it moves on.
     */
    internal var sessionBindingEpoch = 0L
        private set
    private var pendingAccessibilitySession: GeckoSession? = null

    internal var onControlsReveal: (() -> Unit)? = null
    internal var pointerGestureActive = false
        private set
    private val revealSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
    /**
     * Holds the epoch while a touchscreen down may still become a reveal drag, or -1 once the drag
     * is decided or ruled out.
     */
    private var revealBinding = -1L
    private var revealX = 0f
    private var revealY = 0f

    /**
     * Runs after a post, so every condition is checked again. The session must still be the queued
     * one and the one recorded by the pre-draw listener, the view must be attached, shown and
     * sized, and the session's accessibility must be bound to this view before the parent hears of
     * a subtree content change.
     */
    private val accessibilityChange =
        Runnable {
            val session = pendingAccessibilitySession
            pendingAccessibilitySession = null
            if (session == null ||
                getSession() != session ||
                lastSession != session ||
                !isAttachedToWindow ||
                !isShown ||
                width <= 0 ||
                height <= 0 ||
                session.accessibility.view != this
            ) {
                return@Runnable
            }
            parent?.notifySubtreeAccessibilityStateChanged(this, this, AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE)
        }

    /**
     * Runs before every draw. It rebinds recovery state if the session identity changed, reports
     * viewport changes, and feeds keyboard geometry into the gate; when nothing is already queued,
     * it asks the gate for a restore plan to schedule. It always returns true, so drawing is never
     * cancelled.
     */
    private val positionListener =
        ViewTreeObserver.OnPreDrawListener {
            val session = session
            bindRecoverySession(session)
            if (session != null && isAttachedToWindow && width > 0 && height > 0) {
                getLocationOnScreen(location)
                // Identity comparison, so handing over a different session object counts as a
                // change even at the same geometry.
                val sessionChanged = session !== lastSession
                if (
                    sessionChanged ||
                    location[0] != lastX ||
                    location[1] != lastY ||
                    width != lastWidth ||
                    height != lastHeight
                ) {
                    region.setEmpty()
                    gatherTransparentRegion(region)
                    lastSession = session
                    lastX = location[0]
                    lastY = location[1]
                    lastWidth = width
                    lastHeight = height
                    onViewportChanged?.invoke()
                    // Only a new session triggers an accessibility refresh; moves and resizes do
                    // not.
                    if (sessionChanged) notifyAccessibilitySubtreeChanged(session)
                }
                observeImeViewport()
                // Without root insets there is nothing to judge the keyboard from, so the recovery
                // check is skipped for this frame.
                val insets = ViewCompat.getRootWindowInsets(this) ?: return@OnPreDrawListener true
                val pending = pendingSurfaceRecovery
                // Checking for a queued runnable keeps at most one recovery pending at a time.
                if (pending == null) {
                    val plan =
                        surfaceRecovery.takeRestored(
                            insets.isVisible(WindowInsetsCompat.Type.ime()),
                            insets.getInsets(WindowInsetsCompat.Type.ime()).bottom,
                            width,
                            height,
                            rootView.width,
                            rootView.height,
                            isShown && hasWindowFocus(),
                        )
                    if (plan != null) {
                        // Logged under its own event code before the runnable is posted; the
                        // posting step logs separately.
                        recordSurfaceRecovery(4, insets)
                        scheduleSurfaceRecovery(session, plan)
                    }
                }
            }
            true
        }

    init {
        setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Stores the request and tries to apply it at once; if the view has no size yet, onMeasure and
     * onSizeChanged apply it later. scrollOverlayPx follows bottomOverlayPx unless it is given.
     */
    fun setBrowserInsets(
        topPx: Int,
        leftPx: Int,
        rightPx: Int,
        bottomOverlayPx: Int,
        endScrollGapPx: Int = 0,
        protectTopFade: Boolean = false,
        scrollOverlayPx: Int = bottomOverlayPx,
    ) {
        requestedBrowserInsets =
            BrowserViewportInsets(
                topPx,
                leftPx,
                rightPx,
                bottomOverlayPx,
                endScrollGapPx,
                scrollOverlayPx,
            )
        this.protectTopFade = protectTopFade
        applyBrowserInsets()
    }

    /**
     * Resolves requestedBrowserInsets against a host size and applies them when they differ from
     * browserInsets, returning true only then. With protectTopFade, the top inset is replaced by
     * the rounded-up edge fade extent for that height before fitting. Example: a 1080-wide host
     * with left 40 and right 40 reports a content width of 1000.
     */
    private fun applyBrowserInsets(
        hostWidth: Int = width,
        hostHeight: Int = height,
    ): Boolean {
        if (hostWidth <= 0 || hostHeight <= 0) return false
        val requested = requestedBrowserInsets
        val resolved =
            requested
                .copy(
                    top =
                        if (protectTopFade) {
                            ceil(browserEdgeFadeExtent(hostHeight.toFloat(), requested.top)).toInt()
                        } else {
                            requested.top
                        },
                )
                .fit(hostWidth, hostHeight)
        onBrowserInsetsChanged?.invoke(resolved, hostWidth - resolved.left - resolved.right)
        // Equal resolved insets skip the view updates, so repeated measures do not re-pad the view
        // or cancel gestures.
        if (resolved == browserInsets) return false

        // The padding about to change shifts touch coordinates, so a pull started under the old
        // layout is dropped.
        cancelPageRefreshGesture()
        browserInsets = resolved
        // Only horizontal padding is used; the bottom value becomes the dynamic toolbar's maximum
        // height.
        setPadding(resolved.left, 0, resolved.right, 0)
        setDynamicToolbarMaxHeight(resolved.bottom)
        setVerticalClipping(0)
        // Invalidating the cached width makes the next pre-draw report a viewport change even if
        // position and size stay the same.
        lastWidth = -1
        return true
    }

    /**
     * Applies insets from the spec sizes before measuring, when neither spec is unspecified, so
     * padding is in place for the first pass. It then applies them again from the measured size;
     * if that second apply changed anything, measuring runs again with the new padding.
     */
    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
    ) {
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED &&
            MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED
        ) {
            applyBrowserInsets(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (applyBrowserInsets(measuredWidth, measuredHeight)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    /**
     * Hands Gecko a copy of the event shifted by the view's left and top padding, so coordinates
     * are relative to the padded content area; with no padding, the original event is passed
     * through unchanged.
     */
    private inline fun <T> inSurfaceCoordinates(
        event: MotionEvent,
        action: (MotionEvent) -> T,
    ): T {
        if (paddingLeft == 0 && paddingTop == 0) return action(event)
        return MotionEvent.obtain(event).run {
            offsetLocation(-paddingLeft.toFloat(), -paddingTop.toFloat())
            try { action(this) } finally { recycle() }
        }
    }

    /**
     * Tracks a downward reveal drag and the pointer-gesture flag around the normal dispatch.
     * Example with a slop of 16: a move of 10 right and 20 down passes the slop, and 20 is at
     * least 16 and above 12.5, so controls are revealed. A move of 20 right and 20 down ends
     * tracking without revealing.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only touchscreen downs are eligible; downs from other sources store -1.
                revealBinding = if (event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)) {
                    sessionBindingEpoch
                } else {
                    -1L
                }
                revealX = event.x
                revealY = event.y
            }

            // A second finger rules the gesture out for the rest of the stream, and any action
            // other than down or move also ends tracking.
            MotionEvent.ACTION_MOVE -> if (event.pointerCount != 1) {
                revealBinding = -1L
            } else if (
                revealBinding == sessionBindingEpoch &&
                    pointerGestureActive
            ) {
                val horizontal = abs(event.x - revealX)
                val vertical = event.y - revealY
                // The first move past the slop in any direction decides the drag once, whether or
                // not it reveals.
                if (max(horizontal, abs(vertical)) >= revealSlop) {
                    revealBinding = -1L
                    if (vertical >= revealSlop && vertical > horizontal * 1.25f) {
                        onControlsReveal?.invoke()
                    }
                }
            }

            else -> revealBinding = -1L
        }

        // The flag is set before dispatch, so listeners see the gesture as active while Gecko
        // handles the down.
        if (event.actionMasked == MotionEvent.ACTION_DOWN && !pointerGestureActive) {
            pointerGestureActive = true
            onPointerGestureChanged?.invoke(true)
        }

        val result = try {
            super.dispatchTouchEvent(event)
        } catch (throwable: Throwable) {
            // When dispatch throws on a down, up or cancel, the flag is cleared before rethrowing
            // so listeners are not left with a gesture marked active.
            val terminal =
                event.actionMasked == MotionEvent.ACTION_UP ||
                    event.actionMasked == MotionEvent.ACTION_CANCEL ||
                    event.actionMasked == MotionEvent.ACTION_DOWN
            if (terminal) {
                val wasActive = pointerGestureActive
                pointerGestureActive = false
                if (wasActive) onPointerGestureChanged?.invoke(false)
            }
            throw throwable
        }

        // A down that nobody handled gets no further events, so the gesture ends right there.
        val terminal =
            event.actionMasked == MotionEvent.ACTION_UP ||
                event.actionMasked == MotionEvent.ACTION_CANCEL ||
                (event.actionMasked == MotionEvent.ACTION_DOWN && !result)
        if (terminal) {
            val wasActive = pointerGestureActive
            pointerGestureActive = false
            if (wasActive) onPointerGestureChanged?.invoke(false)
        }
        return result
    }

    /**
     * Forgets all touch tracking without notifying onPointerGestureChanged.
     */
    internal fun clearPointerGestureObservation() {
        pointerGestureActive = false
        revealBinding = -1L
        cancelPageRefreshGesture()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        // Tracking is cleared before the base class handles the focus loss; ownsPagePull also
        // requires focus, so a pull could not complete anyway.
        if (!hasWindowFocus) clearPointerGestureObservation()
        super.onWindowFocusChanged(hasWindowFocus)
    }

    /**
     * Resets the gesture and every pin identifying its owner, then publishes progress, which
     * reaches the listener only if it changed.
     */
    internal fun cancelPageRefreshGesture() {
        pagePull.cancel()
        pagePullTarget = null
        pagePullBinding = -1L
        pagePullDownTime = -1L
        pagePullPointer = -1
        publishPullProgress()
    }

    private fun publishPullProgress() {
        val progress = pagePull.progress
        if (progress == publishedPullProgress) return
        publishedPullProgress = progress
        onPagePullProgress?.invoke(progress)
    }

    /**
     * A pull stays owned only while pulling is enabled and the stored target and its session are
     * still current. No session swap may have happened since the down, the view must be attached,
     * shown and focused, and readPageRefreshTarget must still report the same session and
     * document. A null reader or a null target counts as not owned.
     */
    private fun ownsPagePull(target: PageRefreshTarget): Boolean =
        pagePullEnabled &&
            pagePullTarget === target &&
            session === target.session &&
            sessionBindingEpoch == pagePullBinding &&
            isAttachedToWindow &&
            isShown &&
            hasWindowFocus() &&
            readPageRefreshTarget?.invoke()?.let {
                it.session === target.session && it.document === target.document
            } == true

    /**
     * A qualifying down goes to Gecko through onTouchEventForDetailResult instead of the base
     * onTouchEvent, and its pull is accepted only later, when Gecko's result arrives. Later events
     * are checked against the pinned owner and fed to the gesture; on up, they may trigger
     * onPageRefresh.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val refreshTarget =
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                cancelPageRefreshGesture()
                if (pagePullEnabled &&
                    event.pointerCount == 1 &&
                    event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN) &&
                    isAttachedToWindow &&
                    isShown &&
                    hasWindowFocus()
                ) {
                    // The target must belong to the session this view is showing right now.
                    readPageRefreshTarget?.invoke()?.takeIf { session === it.session }
                } else {
                    null
                }
            } else {
                null
            }
        if (refreshTarget != null) {
            pagePullTarget = refreshTarget
            pagePullBinding = sessionBindingEpoch
            pagePullDownTime = event.downTime
            pagePullPointer = event.getPointerId(0)
            // The value from begin is handed back to resolve in both outcomes.
            val begin = pagePull.begin(event.x, event.y, event.eventTime)
            onTouchEventForDetailResult(event)
                .accept(
                    { detail ->
                        post {
                            // Accepted only when Gecko's result was HANDLED or UNHANDLED, the page
                            // cannot scroll further toward the top, and vertical overscroll is
                            // allowed.
                            val accepted =
                                ownsPagePull(refreshTarget) &&
                                    detail?.handledResult()
                                        ?.let { it == PanZoomController.INPUT_RESULT_HANDLED || it == PanZoomController.INPUT_RESULT_UNHANDLED }
                                        ?: false &&
                                    detail!!.scrollableDirections() and PanZoomController.SCROLLABLE_FLAG_TOP == 0 &&
                                    detail.overscrollDirections() and PanZoomController.OVERSCROLL_FLAG_VERTICAL != 0
                            pagePull.resolve(begin, accepted)
                            publishPullProgress()
                        }
                    },
                    {
                        // A failed result always resolves the pull as rejected.
                        post {
                            pagePull.resolve(begin, false)
                            publishPullProgress()
                        }
                    },
                )
            // Consuming the down keeps the rest of the stream coming to this view.
            return true
        }
        // Any sign that this is no longer the same single-finger stream from the same owner drops
        // the pull.
        if (pagePullTarget != null &&
            (
                !ownsPagePull(pagePullTarget!!) ||
                    event.pointerCount != 1 ||
                    event.downTime != pagePullDownTime ||
                    event.getPointerId(0) != pagePullPointer ||
                    event.actionMasked == MotionEvent.ACTION_POINTER_DOWN ||
                    event.actionMasked == MotionEvent.ACTION_POINTER_UP ||
                    event.actionMasked == MotionEvent.ACTION_CANCEL
                )
        ) {
            cancelPageRefreshGesture()
        }
        when (event.actionMasked) {
            // Progress is republished after every move.
            MotionEvent.ACTION_MOVE -> pagePull.move(event.x, event.y, event.eventTime, event.pointerCount).also { publishPullProgress() }
            MotionEvent.ACTION_CANCEL -> cancelPageRefreshGesture()
        }
        // Decided from the up before Gecko sees it, but the refresh itself waits until after
        // dispatch and a final ownership check.
        val activated = event.actionMasked == MotionEvent.ACTION_UP && pagePullTarget != null && pagePull.release(event.x, event.y, event.eventTime)
        val handled = inSurfaceCoordinates(event) { super.onTouchEvent(it) }
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            publishPullProgress()
            val target = pagePullTarget
            if (activated && target != null && ownsPagePull(target)) onPageRefresh?.invoke(target)
            // The pull ends on every up, whether or not it refreshed.
            cancelPageRefreshGesture()
        }
        return handled
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean =
        inSurfaceCoordinates(event) { super.onGenericMotionEvent(it) }

    override fun onTouchEventForDetailResult(event: MotionEvent): GeckoResult<PanZoomController.InputResultDetail> =
        inSurfaceCoordinates(event) { super.onTouchEventForDetailResult(it) }

    /**
     * A snapshot copy, so callers cannot change the live trace.
     */
    internal val surfaceRecoveryTrace get() = recoveryTrace.toList()

    /**
     * Runs whenever the session identity differs from the one that recovery state was built for; a
     * queued recovery and all trace history belong to the old session and are dropped.
     */
    private fun bindRecoverySession(current: GeckoSession?) {
        if (recoverySession === current) return
        cancelSurfaceRecovery()
        recoverySession = current
        recoveryTrace.clear()
        lastGeometryObservation = null
        recordSurfaceRecovery(2)
    }

    private fun cancelSurfaceRecovery() {
        pendingSurfaceRecovery?.let(::removeCallbacks)
        pendingSurfaceRecovery = null
        surfaceRecovery.reset()
    }

    /**
     * Feeds the view and root sizes plus the keyboard bottom inset, or -1 when insets are
     * unavailable, into the gate. When the gate reports true, a queued recovery runnable is
     * removed without resetting the gate.
     */
    private fun observeImeViewport(observed: WindowInsetsCompat? = ViewCompat.getRootWindowInsets(this)) {
        if (
            surfaceRecovery.observe(
                width,
                height,
                rootView.width,
                rootView.height,
                observed?.getInsets(WindowInsetsCompat.Type.ime())?.bottom ?: -1,
            )
        ) {
            pendingSurfaceRecovery?.let(::removeCallbacks)
            pendingSurfaceRecovery = null
        }
        recordSurfaceRecovery(1, observed)
    }

    /**
     * Snapshots the sizes, keyboard visibility (1, 0, or -1 when insets are unknown), keyboard
     * height, session readiness and whether the gate is armed, under the given event code.
     */
    private fun recordSurfaceRecovery(
        event: Int,
        insets: WindowInsetsCompat? = ViewCompat.getRootWindowInsets(this),
    ) {
        val observation =
            ImeSurfaceRecoveryObservation(
                event,
                width,
                height,
                rootView.width,
                rootView.height,
                insets?.isVisible(WindowInsetsCompat.Type.ime())?.let { if (it) 1 else 0 } ?: -1,
                insets?.getInsets(WindowInsetsCompat.Type.ime())?.bottom ?: -1,
                if (session != null && isAttachedToWindow && isShown && hasWindowFocus()) 1 else 0,
                if (surfaceRecovery.isArmed) 1 else 0,
            )
        // Geometry observations are deduplicated separately from the other trace events.
        if (event == 1) {
            if (observation == lastGeometryObservation) return
            lastGeometryObservation = observation
        } else if (recoveryTrace.lastOrNull() == observation) return
        // The oldest entry is dropped first, keeping the deque at 16.
        if (recoveryTrace.size == 16) recoveryTrace.removeFirst()
        recoveryTrace.addLast(observation)
    }

    override fun releaseSession(): GeckoSession? {
        // A released session's frame no longer counts as presented until the next first composite.
        hasPresentedSessionFrame = false
        return super.releaseSession()
    }

    internal fun onSessionFirstComposite(expected: GeckoSession) {
        // Ignored for a session that was swapped out or while detached, so a late callback cannot
        // mark the wrong session as presented.
        if (session === expected && isAttachedToWindow) hasPresentedSessionFrame = true
    }

    /**
     * Setting the same session object again does nothing. A new one cancels any pull and bumps the
     * binding epoch, so earlier reveal and pull pins stop matching. Recovery state is rebound only
     * after the base class has installed the session.
     */
    override fun setSession(session: GeckoSession) {
        if (getSession() !== session) {
            cancelPageRefreshGesture()
            sessionBindingEpoch++
            coverUntilFirstPaint(sessionCoverColor)
            super.setSession(session)
            bindRecoverySession(getSession())
            if (isAttachedToWindow) observeImeViewport()
        }
    }

    override fun onSizeChanged(
        w: Int,
        h: Int,
        oldw: Int,
        oldh: Int,
    ) {
        // Only a real size change drops a pull.
        if (w != oldw || h != oldh) cancelPageRefreshGesture()
        super.onSizeChanged(w, h, oldw, oldh)
        // The new size is used to resolve insets and to give the gate a fresh observation.
        applyBrowserInsets()
        bindRecoverySession(getSession())
        if (session != null && isAttachedToWindow) observeImeViewport()
    }

    override fun dispatchApplyWindowInsets(insets: WindowInsets): WindowInsets {
        bindRecoverySession(getSession())
        if (session != null) {
            // The dispatched insets and the current root insets are both observed, in that order,
            // before the insets go on down the tree.
            observeImeViewport(WindowInsetsCompat.toWindowInsetsCompat(insets, this))
            observeImeViewport()
        }
        return super.dispatchApplyWindowInsets(insets)
    }

    /**
     * Queues a runnable that rechecks the plan on a later loop. The session must be unchanged; the
     * view must be attached, shown and focused; both the view and the root must be sized exactly
     * plan.width by plan.restoredHeight; root insets must be present; and the gate must commit the
     * plan. Any miss logs and gives up. Success counts the request, stores the plan and asks Gecko
     * for a new surface.
     */
    private fun scheduleSurfaceRecovery(
        expected: GeckoSession,
        plan: ImeSurfaceRecoveryPlan,
    ) {
        val pending =
            Runnable {
                pendingSurfaceRecovery = null
                val insets = ViewCompat.getRootWindowInsets(this)
                if (getSession() === expected && recoverySession === expected && isAttachedToWindow) {
                    // Refreshes the gate's geometry before it is asked to commit.
                    observeImeViewport(insets)
                }
                if (getSession() !== expected ||
                    recoverySession !== expected ||
                    !isAttachedToWindow ||
                    !isShown ||
                    !hasWindowFocus() ||
                    width != plan.width ||
                    height != plan.restoredHeight ||
                    rootView.width != plan.width ||
                    rootView.height != plan.restoredHeight ||
                    insets == null ||
                    !surfaceRecovery.commitRestored(
                        plan,
                        insets.isVisible(WindowInsetsCompat.Type.ime()),
                        insets.getInsets(WindowInsetsCompat.Type.ime()).bottom,
                        width,
                        height,
                        rootView.width,
                        rootView.height,
                        true,
                    )
                ) {
                    recordSurfaceRecovery(7, insets)
                    return@Runnable
                }
                surfaceRecoveryRequests++
                lastSurfaceRecovery = plan
                recordSurfaceRecovery(6, insets)
                requestNewSurface()
            }
        pendingSurfaceRecovery = pending
        // If the post is refused, the pending slot is cleared so the pre-draw listener is not
        // blocked by a runnable that will never run.
        if (post(pending)) {
            recordSurfaceRecovery(5)
        } else {
            pendingSurfaceRecovery = null
            recordSurfaceRecovery(8)
        }
    }

    /**
     * Coalesces refreshes: a second call for an already-queued session is dropped, and a call for
     * another session replaces the queued one.
     */
    internal fun notifyAccessibilitySubtreeChanged(expected: GeckoSession) {
        if (getSession() !== expected ||
            !isAttachedToWindow ||
            pendingAccessibilitySession === expected
        ) {
            return
        }
        removeCallbacks(accessibilityChange)
        pendingAccessibilitySession = expected
        // A refused post leaves nothing queued, so the pending marker is cleared.
        if (!post(accessibilityChange)) pendingAccessibilitySession = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        bindRecoverySession(getSession())
        if (session != null) observeImeViewport()
        // The pre-draw listener is registered only while attached, matching its removal on detach.
        viewTreeObserver.addOnPreDrawListener(positionListener)
    }

    /**
     * Tears down everything tied to the window. Clearing lastSession makes the next attach report
     * a viewport change and refresh accessibility for the session.
     */
    override fun onDetachedFromWindow() {
        clearPointerGestureObservation()
        // The observer may already be dead on detach, in which case removal is skipped.
        if (viewTreeObserver.isAlive) viewTreeObserver.removeOnPreDrawListener(positionListener)
        removeCallbacks(accessibilityChange)
        pendingAccessibilitySession = null
        cancelSurfaceRecovery()
        recoverySession = null
        recordSurfaceRecovery(3)
        lastSession = null
        super.onDetachedFromWindow()
    }
}
