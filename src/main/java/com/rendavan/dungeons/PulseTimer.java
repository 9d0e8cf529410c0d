/*
 * Two-phase timer: the low two bits of flags hold the phase and bit 0x10 disables it. tick counts
 * state down and, at zero or below, switches to phase 0 with onDuration (returning true) unless
 * idle, else to phase 1 with offDuration. setStatus codes 0 to 4 force phases or toggle enabling.
 */
package com.rendavan.dungeons;

class PulseTimer extends Actor2 {

	int onDuration;
	int offDuration;
	/**
	 * Milliseconds left in the current phase; -1 while disabled.
	 */
	int state;
	private void setPhase(int phase){
		flags = phase | (flags & ~0x0003);
	}
	@Override
	boolean setStatus(int value) {
		boolean ret = false;
		if(value == 0) {
			setPhase(0);
			if(isEnabled()){
				state = onDuration;
			}
			ret = true;
		}else if(value == 4){
			setEnabled(true);
			if(isBusy()){
				setPhase(0);
				ret = true;
			}
		}else if(value == 3){
			setEnabled(false);
			if(isBusy()){
				setPhase(0);
				ret = true;
			}
		}else if(value == 2){
			setPhase(2);
		}else if(value == 1){
			setPhase(1);
			if(isEnabled()){
				state = offDuration;
			}
		}
		return ret;
	}
	boolean isEnabled() {
		return (flags & 0x0010) == 0;
	}
	void setEnabled(boolean value) {
		if (value) {
			flags &= ~0x0010;
			state = onDuration;
		} else {
			flags |= 0x0010;
			state = -1;
		}
	}
	boolean tick(long elapsedMs) {
		boolean triggered;
		if (isEnabled() == false) {
			return false;
		}
		// Overshoot carries over: state 30, 50 ms elapsed and onDuration 100 give 80.
		state -= elapsedMs;
		if (state > 0) {
			return false;
		}
		triggered = false;
		if (isIdle() == false) {
			setPhase(0);
			state += onDuration;
			triggered = true;
		} else {
			setPhase(1);
			state += offDuration;
		}
		return triggered;
	}
}
