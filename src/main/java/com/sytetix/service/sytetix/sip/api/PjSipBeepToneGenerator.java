/*
 * Plays short beep patterns through the pjsua conference bridge using a pjmedia tone generator.
 * createTones allocates a pool, creates an 8 kHz mono generator, adds it as a conference port and
 * connects that slot to slot 0. Any failed step calls stopToneGenerator to undo the partial setup
 * and returns the pjsua status. playBeepTone queues tones on that generator, so createTones must
 * succeed first. dialtoneLock guards creation and teardown, but playBeepTone does not take it.
 */
package com.sytetix.service.sytetix.sip.api;

import org.pjsip.pjsua.pj_pool_t;
import org.pjsip.pjsua.pj_str_t;
import org.pjsip.pjsua.pjmedia_port;
import org.pjsip.pjsua.pjmedia_tone_desc;
import org.pjsip.pjsua.pjsua;

public class PjSipBeepToneGenerator {
	private pjmedia_port dialtoneGen;
	private pj_pool_t dialtonePool;
	private int dialtoneSlot = -1;
	private Object dialtoneLock = new Object();

	/**
	 * Create beep tonegenerator.
	 */
	public int createTones() {
		synchronized (dialtoneLock) {
			int status = 0;

			// pjsua_pool_create takes a name, an initial size and an increment; here both sizes
			// are 512 bytes.
			dialtonePool = pjsua.pjsua_pool_create("mycall", 512, 512);
			pj_str_t name = pjsua.pj_str_copy("tones");
			long srate = 8000; /* sample rate */
			long chcount = 1; /* mono */
			long samples_per_frame = 160; /* 20ms */
			long bitsPerSample = 16;
			long options = 0;
			// One-element array that conf_add_port fills with the slot number it assigns.
			int[] p_slot = new int[1];

			dialtoneGen = new pjmedia_port();
			status = pjsua.pjmedia_tonegen_create2(dialtonePool, name, srate, chcount,
					samples_per_frame, bitsPerSample, options, dialtoneGen);
			if (status != pjsua.PJ_SUCCESS) {
				// The slot is still -1 at this point, so teardown only releases the pool.
				stopToneGenerator();
				return status;
			}

			status = pjsua.conf_add_port(dialtonePool, dialtoneGen, p_slot);
			if (status != pjsua.PJ_SUCCESS) {
				stopToneGenerator();
				return status;
			}

			dialtoneSlot = p_slot[0];
			// Slot 0 is the sound device in pjsua, so connecting to it makes the generated tones
			// audible.
			status = pjsua.conf_connect(dialtoneSlot, 0);
			if (status != pjsua.PJ_SUCCESS) {
				stopToneGenerator();
				return status;
			}

			return pjsua.PJ_SUCCESS;
		}
	}

	public int playBeepTone(int type) {
		int toneRepeantNumber = 0;
		// Types 0, 1 and 2 map to 1, 2 and 3 beeps; any other type leaves the count at 0, giving
		// an empty tone array.
		switch (type) {
			case 0:
				toneRepeantNumber = 1;
				break;
			case 1:
				toneRepeantNumber = 2;
				break;
			case 2:
				toneRepeantNumber = 3;
				break;
			default:
				break;
		}
		pjmedia_tone_desc[] tone = new pjmedia_tone_desc[toneRepeantNumber];
		for (int i = 0; i < toneRepeantNumber; i++) {
			tone[i] = new pjmedia_tone_desc();
			// Each beep is a 550 and 750 dual tone at volume 5000, 150 ms on then 150 ms off, so
			// type 2 lasts 3 × 300 = 900 ms.
			tone[i].setFreq1((short) 550);
			tone[i].setFreq2((short) 750);
			tone[i].setVolume((short) 5000);
			tone[i].setOn_msec((short) 150);
			tone[i].setOff_msec((short) 150);
		}
		// Options 0 plays the sequence once without looping.
		return pjsua.pjmedia_tonegen_play(dialtoneGen, toneRepeantNumber, tone, 0);
	}

	/**
	 * Stop tonegenerator.
	 */
	public void stopToneGenerator() {
		synchronized (dialtoneLock) {
			// The -1 check lets teardown run after a partial setup or a second time without
			// removing a port twice.
			if (dialtoneSlot != -1) {
				pjsua.conf_remove_port(dialtoneSlot);
				dialtoneSlot = -1;
			}

			dialtoneGen = null;

			// The port leaves the bridge before the pool that allocated the generator is released.
			if (dialtonePool != null) {
				pjsua.pj_pool_release(dialtonePool);
				dialtonePool = null;
			}
		}
	}
}
