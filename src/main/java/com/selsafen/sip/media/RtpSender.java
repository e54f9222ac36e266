/*
 * Runs the sending half of a call on its own thread. It opens a UDP socket, starts an RtpReceiver
 * on the same socket for peer and sends one keep-alive. Then, while player.running is set, it
 * captures PCM, optionally boosts it, encodes it with the native handle and sends it as an RTP
 * packet. On exit it closes the socket, which also ends the receiver, and sets threadFinished
 * before calling tryClose.
 */
package com.selsafen.sip.media;

import com.selsafen.sip.rtppacket.RtpPacket;
import com.selsafen.sip.rtpreceive.RtpReceiver;
import com.selsafen.ui2.AudioSettings;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public final class RtpSender
		implements Runnable {

	final RtpPlayer player;
	final RtpPlayer peer;

	public RtpSender(RtpPlayer player, RtpPlayer peer) {
		this.player = player;
		this.peer = peer;
	}


	@Override
	public final void run() {
		short[] samples = new short[4048];
		byte[] encoded = new byte[4048];
		byte[] packetBuffer = new byte[2048];
		RtpPacket rtpPacket = new RtpPacket(packetBuffer);

		int sequenceNumber = 1;
		DatagramSocket socket = null;

		this.player.keepAliveCount = 0;
		try {
			socket = new DatagramSocket();
			// If socket creation fails, socket stays null; later sends then throw, and each is
			// caught and printed on every pass.
			new RtpReceiver(socket, this.peer).start();
			DatagramPacket keepAlivePacket = new DatagramPacket(this.player.keepAlive, this.player.keepAlive.length,
					this.player.remoteAddress, this.player.remotePort);
			socket.send(keepAlivePacket);
		} catch (Exception e) {
			e.printStackTrace();
		}

		rtpPacket.setPayloadType(this.player.codec.getCodecId());
		long timestamp = System.currentTimeMillis();


		while (this.player.running) {
			int samplesRead = 0;

			if (RtpPlayer.sendEnabled) {

				this.player.readSize = 960;

				// Read sound
				for (int k = 0; k < this.player.readSize; k += this.player.frameSize)
					samplesRead += this.player.recorder.read(samples, k, this.player.frameSize);

				if (AudioSettings.micBoostEnabled) {
					if (samplesRead > 0) {
						for (int k = 0; k < samplesRead; k++)
							samples[k] = (short) Math.max(Math.min((int) (samples[k] * AudioSettings.micGain), Short.MAX_VALUE), Short.MIN_VALUE);

					}
				}


				//encode audio
				int encodedLength = this.player.encode(this.player.nativeHandle, samples, 0,
						encoded, samplesRead, samplesRead, 0);
				//set to rtp packet
				rtpPacket.setPayload(encoded, encodedLength);

				rtpPacket.setTimestamp(timestamp);
				// The timestamp starts at wall-clock milliseconds and then advances by the number
				// of samples sent, 960 per full pass.
				timestamp += samplesRead;

				rtpPacket.setSequenceNumber(sequenceNumber++);

				DatagramPacket audioPacket = new DatagramPacket(rtpPacket.buffer, rtpPacket.length,
						this.player.remoteAddress, this.player.remotePort);

				try {
					if (encodedLength > 0)
						socket.send(audioPacket);
					// The counter starts at 0 and grows once per sending pass, so the first extra
					// keep-alive goes out on pass 201. Resetting it to 1 before the increment
					// makes later ones go out every 199 passes.
					if (this.player.keepAliveCount == 200) {
						DatagramPacket keepAlivePacket = new DatagramPacket(this.player.keepAlive, this.player.keepAlive.length,
								this.player.remoteAddress, this.player.remotePort);
						socket.send(keepAlivePacket);
						this.player.keepAliveCount = 1;
					}
					this.player.keepAliveCount += 1;
				} catch (Exception e) {
					e.printStackTrace();

				}
			} else
				try {
					Thread.sleep(500L);
				} catch (InterruptedException e) {
				}
		}
		if (socket != null)
			socket.close();

		this.player.threadFinished = true;
		this.player.tryClose();
	}

}
