/*
 * Estimates an MP3 file's bitrate by reading bytes directly from the file. It skips leading tag
 * blocks, takes version and layer from the first frame header, then looks for one of three
 * four-byte markers after a skip set by that header. When a marker yields a frame count, the rate
 * is computed from file size and playing time and returned negated. Otherwise the header's bitrate
 * field indexes br_table. 9999 comes back when the file can't be read or the table lookup fails.
 */
package org.taltalix.ro.taglib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MP3HeaderParser {
    
    /**
     * The row is the bitrate field of the third frame header byte minus 1; the column comes from
     * getIndex(id, layer).
     */
    static int[][] br_table = {
        {    32,    32,    32,    32,    8    },
        {    64,    48,    40,    48,    16   },
        {    96,    56,    48,    56,    24   },
        {    128,   64,    56,    64,    32   },
        {    160,   80,    64,    80,    40   },
        {    192,   96,    80,    96,    48   },
        {    224,   112,   96,    112,   56   },
        {    256,   128,   112,   128,   64   },
        {    288,   160,   128,   144,   80   },
        {    320,   192,   160,   160,   96   },
        {    352,   224,   192,   176,   112  },
        {    384,   256,   224,   192,   128  },
        {    416,   320,   256,   224,   144  },
        {    448,   384,   320,   256,   160  }};
    


    static int getBitrate(String filepath) {
        try {
            FileInputStream in = new FileInputStream(filepath);
            int header0 = in.read();
            int header1 = in.read();
            int header2 = in.read();
            
            // After the 125-byte skip, the next three bytes are read again as a possible frame
            // start.
            if (header0 == 84 && header1 == 65 && header2 == 71) { //ID3v1
                in.skip(125);
                header0 = in.read();
                header1 = in.read();
                header2 = in.read();
            }
            // Each leading block is skipped in turn, so stacked blocks are all passed before the
            // frame header is read.
            while (header0 == 73
                    && header1 == 68
                            && header2 == 51) { //ID3v2
                in.skip(3); //version & flags
                int headerSize = 0;
                // Each size byte contributes 7 bits, most significant first: bytes 0,0,2,1 give
                // 2<<7 + 1 = 257 bytes to skip.
                for (int i = 0 ; i < 4 ; i++) { 
                    headerSize += in.read() << ((3-i)*7);
                }
                in.skip(headerSize);
                header0 = in.read();
                header1 = in.read();
                header2 = in.read();
            }
            
            int id,layer;
            
            // MPEG version
            if ((header1 & 0x18) == 0x18) {
                id = 1;
            } else if ((header1 & 0x18) == 0x10) {
                id = 2;
            } else {
                id = 1;
            }
            
            // layer
            switch (header1 & 0x6) {
                case 0x2:
                    layer = 3;
                    break;
                case 0x4:
                    layer = 2;
                    break;
                case 0x6:
                    layer = 1;
                    break;
                default:
                    layer = 3;
                    break;
            }
            // header0 now holds the fourth header byte. Its top two bits choose a skip of 17 bytes
            // when both are set and 32 otherwise, which reaches the spot where the marker is read.
            header0 = in.read();
            if (((header0 & 0xc0) >> 6) != 0x3) {
                in.skip(32);
            } else {
                in.skip(17);
            }
            int[] xing = new int[4];
            for (int i = 0 ; i < 4 ; i++) { 
                xing[i] = in.read();
            }
            
            //vbr
            if (xing[0] == 0x58 && xing[1] == 0x69 && xing[2] == 0x6e && xing[3] == 0x67
                    || xing[0] == 0x49 && xing[1] == 0x6e && xing[2] == 0x66 && xing[3] == 0x6f) {
                for (int i = 0 ; i < 4 ; i++) { 
                    xing[i] = in.read();
                }
                // Bit 0 of the flags marks a frame count. Without it, or when the frames make
                // under one second, the code falls through to the table lookup.
                if ((xing[3] & 0x1) == 0x1) {
                    for (int i=0 ; i < 4 ; i++) {
                        xing[i] = in.read();
                        if (xing[i] < 0) {
                            xing[i] += 255;
                        }
                    }
                    
                    // The count is combined big-endian, then turned into whole seconds: times 384
                    // for layer 1 or 1152 otherwise, divided by the rate from header2. Example:
                    // 10000 frames at 44100 Hz give 11520000 / 44100 = 261 s. A 4000000-byte file
                    // then returns -(32000000 / 261 / 1024) = -119.
                    int totalFrame = 0;
                    for (int i = 0 ; i < 4 ; i++) {
                        totalFrame += xing[i] << ((3-i)*8);
                    }
                    
                    if (layer == 1) {
                        totalFrame *= 384;
                    } else {
                        totalFrame *= 1152;
                    }
                    
                    switch (header2 & 0xc) {
                        case 0x0: //44100 Hz
                            totalFrame /= 44100;
                            break;
                        case 0x4: //48000 Hz
                            totalFrame /= 48000;
                            break;
                        case 0x8: //32000 Hz
                            totalFrame /= 32000;
                            break;
                        case 0xc:
                            break;
                    }
                    in.close();
                    File sourcefile = new File(filepath);
                    // A zero duration skips this return and falls through to the table lookup
                    // below.
                    if (totalFrame > 0)
                        return (-(int)(sourcefile.length()*8/totalFrame/1024));
                }
            } else if (xing[0] == 0x56 && xing[1] == 0x42 && xing[2] == 0x52 && xing[3] == 0x49) {
                in.skip(10); // version, delay, quality (2 bytes each) and byte count (4 bytes)
                for (int i=0 ; i < 4 ; i++) {
                    xing[i] = in.read();
                    if (xing[i] < 0) {
                        xing[i] += 255;
                    }
                }
                
                // Same frame-count and duration arithmetic as the branch above, except that no
                // flag has to be set first.
                int totalFrame = 0;
                for (int i = 0 ; i < 4 ; i++) {
                    totalFrame += xing[i] << ((3-i)*8);
                }
                
                if (layer == 1) {
                    totalFrame *= 384;
                } else {
                    totalFrame *= 1152;
                }
                
                switch (header2 & 0xc) {
                    case 0x0: //44100 Hz
                        totalFrame /= 44100;
                        break;
                    case 0x4: //48000 Hz
                        totalFrame /= 48000;
                        break;
                    case 0x8: //32000 Hz
                        totalFrame /= 32000;
                        break;
                    case 0xc:
                        break;
                }
                in.close();
                File sourcefile = new File(filepath);
                if (totalFrame > 0)
                    return (-(int)(sourcefile.length()*8/totalFrame/1024));
            }
            in.close();
            
            //default: cbr
            try {
                // The bitrate field is the high nibble of the third header byte: 0x90 gives row 8,
                // and id 1 with layer 3 selects column 2, so 128 is returned. A field of 0 or 15
                // falls outside the table, and the exception becomes 9999.
                return br_table[((header2 & 0xf0) >> 4) - 1][getIndex(id, layer)];
            } catch (Exception ex) {
                return 9999;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached after a missing file or another I/O error.
        return 9999;
    }
    /**
     * Maps version and layer to a br_table column: id 1 gives columns 0 to 2 by layer; otherwise
     * layer 1 gives 3, and layers 2 and 3 give 4.
     */
    static int getIndex(int id, int layer) {
        if (id == 1) {
            return layer - 1;
        } else {
            if (layer == 1) { 
                return 3;
            } else {
                return 4;
            }
        }
    }
}
