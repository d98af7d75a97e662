package com.obrozo.thinkgear;

public class HeartRateAcceleration {
}
