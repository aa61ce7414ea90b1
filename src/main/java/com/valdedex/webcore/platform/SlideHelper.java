/*
 * Tracks a fling's velocity and decays it on each sliding call until it reaches zero and m_sliding
 * clears. initSlide starts a slide and clear resets all state.
 */
package com.valdedex.webcore.platform;

public class SlideHelper {
	public boolean m_changed;
	public int m_orientation;
	public int m_velocity;

	public int SLIDE_MIN_MOVE_DISTANCE;
	public int SLIDE_MAX_SPACE_OF_TIME;
	public boolean m_sliding;
	public SlideHelper () {
		SLIDE_MIN_MOVE_DISTANCE	= 15;
		SLIDE_MAX_SPACE_OF_TIME	= 200;
	}
	public void clear() {
		m_velocity = 0;
		m_orientation = 0;
		m_sliding = false;
		m_changed = false;
	}
	public void initSlide(int velocity, int orientation) {
		m_velocity = velocity;
		m_orientation = orientation;
		m_sliding = true;
	}
	// decelerates the slide towards zero velocity; orientation 0 slides with negative velocity
	public int sliding() {
		if (m_orientation == 0) {
			// Each call removes 80% of the speed once it is under 10 and 30% while it is faster,
			// and always at least 1: -50 becomes -35, then -25.
			int n = (int)(Math.abs(m_velocity) * (m_velocity > -10 ? 0.8 : 0.3));
			m_velocity += max(n, 1);
			if (m_velocity >= 0) {
				m_velocity = 0;
				m_sliding = false;
			}
		}
		else {
			// Mirror for positive velocity; the result is clamped at 0 so it never overshoots into
			// the other direction.
			int n = (int)(m_velocity * (m_velocity < 10 ? 0.8 : 0.3));
			m_velocity -= max(n, 1);
			if (m_velocity <= 0) {
				m_velocity = 0;
				m_sliding = false;
			}
		}
		return m_velocity;
	}
	private int max (int a, int b) {
		return a > b ? a : b;
	}
	public boolean isSliding() {
		return m_sliding;
	}
}
